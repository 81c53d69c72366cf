/*
 * Lists check items as two-column item_result rows: the item name and its result from a map keyed
 * by item code. Yes and no labels and three colours are read from the application's resources at
 * construction. Rows are recycled through a tagged ViewHolder, and the result is coloured by an
 * exact text match. Unlike the check-item adapter, there is no separate normal label and no
 * default colour.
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

class CheckResultListAdapter(list: ArrayList<CheckItem>, map: HashMap<String, String>) : BaseAdapter() {
    private var yes = MyApplication.instance()!!.resources.getString(R.string.yes)
    private val no = MyApplication.instance()!!.resources.getString(R.string.no)

    private val yesColor = MyApplication.instance()!!.resources.getColor(R.color.yes)
    private val noColor = MyApplication.instance()!!.resources.getColor(R.color.no)
    /**
     * This colour is applied to every result that is neither the yes nor the no label, including a
     * code with no entry in the map.
     */
    private val normalColor = MyApplication.instance()!!.resources.getColor(R.color.normal)

    /**
     * Both collections are held by reference and read on each bind. A change to them shows once
     * the rows are redrawn.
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
        // A position outside the list throws from the list lookup. The host asks only for
        // positions below getCount.
        val item = getItem(position)
        val viewHolder: ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(MyApplication.instance()).inflate(R.layout.item_result, null)
            viewHolder = ViewHolder()
            viewHolder.type = convertView.findViewById(R.id.type)
            viewHolder.result = convertView.findViewById(R.id.result)
            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }
        viewHolder.type!!.text = item.itemName
        // For example, if the map holds the no label under the item's code, the row shows it in
        // noColor. Any other text takes normalColor.
        viewHolder.result!!.text = map[item.itemCode]
        // Color the result text by its value, anything else counts as normal
        when (viewHolder.result!!.text) {
            yes -> viewHolder.result!!.textColor = yesColor
            no -> viewHolder.result!!.textColor = noColor
            else -> viewHolder.result!!.textColor = normalColor
        }
        return convertView!!
    }

    private class ViewHolder {
        var type: TextView? = null
        var result: TextView? = null
    }
}
