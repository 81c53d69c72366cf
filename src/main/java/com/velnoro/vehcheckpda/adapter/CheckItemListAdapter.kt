/*
 * Shows check items as item_check rows with a name, a value and a result looked up in a separate
 * map by item code. The result labels and colours are read once from the application's resources
 * when the adapter is built, so the application instance must exist before construction. Each
 * getView call recycles a row through its tagged ViewHolder and fills the three texts. It then
 * colours the result by comparing the shown text with the yes, no and normal labels.
 */
package com.velnoro.vehcheckpda.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.application.MyApplication
import com.velnoro.vehcheckpda.entity.CheckItem
import org.jetbrains.anko.textColor

class CheckItemListAdapter(list: ArrayList<CheckItem>, map: HashMap<String, String>) : BaseAdapter() {
    /**
     * These labels are compared with the result text, so a map value gets one of the colours below
     * only when it equals a label exactly.
     */
    private var yes = MyApplication.instance()!!.resources.getString(R.string.yes)
    private val no = MyApplication.instance()!!.resources.getString(R.string.no)
    private val normal = MyApplication.instance()!!.resources.getString(R.string.normal)

    private val yesColor = MyApplication.instance()!!.resources.getColor(R.color.yes)
    private val noColor = MyApplication.instance()!!.resources.getColor(R.color.no)
    private val normalColor = MyApplication.instance()!!.resources.getColor(R.color.normal)
    /**
     * This colour is reapplied for every other result, including an item code that has no entry in
     * the map.
     */
    private val defaultColor = MyApplication.instance()!!.resources.getColor(R.color.black)

    /**
     * The list gives the rows in order and the map gives each row's result. Both are held by
     * reference, so later changes to them appear on the next bind.
     */
    private val list: ArrayList<CheckItem>
    private val map: HashMap<String, String>

    init {
        this.list = list
        this.map = map
    }

    override fun getItem(position: Int): CheckItem {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        // A position at or beyond the list size throws from the list lookup. The host only asks
        // for positions below getCount.
        val item = getItem(position)
        val viewHolder: ViewHolder
        if (convertView == null){
            convertView = LayoutInflater.from(MyApplication.instance()).inflate(R.layout.item_check, null)
            viewHolder = ViewHolder()
            viewHolder.title = convertView.findViewById(R.id.title)
            viewHolder.result = convertView.findViewById(R.id.result)
            viewHolder.content = convertView.findViewById(R.id.content)
            convertView.tag = viewHolder
        }else{
            viewHolder = convertView.tag as ViewHolder
        }
        viewHolder.title!!.text = item.itemName
        viewHolder.content!!.text = item.itemValue
        // For example, if the map holds "A1" with the yes label, the row whose itemCode is "A1"
        // shows that label in yesColor.
        viewHolder.result!!.text = map[item.itemCode]
        // Color the result text by its value
        when (viewHolder.result!!.text) {
            yes -> viewHolder.result!!.textColor = yesColor
            no -> viewHolder.result!!.textColor = noColor
            normal -> viewHolder.result!!.textColor = normalColor
            // Any other text takes the layout's colour back, whatever a recycled row had.
            else -> viewHolder.result!!.textColor = defaultColor
        }
        return convertView!!
    }

    private class ViewHolder {
        var title: TextView? = null
        var result: TextView? = null
        var content: TextView? = null
    }
}
