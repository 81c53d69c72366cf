/*
 * Shows vehicle records as item_cybp_vehicle rows, copying six text fields per row straight from
 * the VehicleInfo properties. getItem returns Any, so getView casts each item back to VehicleInfo.
 * A row is inflated only when no recycled view is given, and its ViewHolder, kept in the view's
 * tag, spares later calls the findViewById lookups. Every bind sets all six fields, so a recycled
 * row keeps none of the previous vehicle's text.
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
import com.velnoro.vehcheckpda.entity.VehicleInfo

class CybpVehicleListAdapter(list: List<VehicleInfo>) : BaseAdapter() {

    /**
     * The list is kept by reference, so the rows follow its current contents once the adapter is
     * notified of a change.
     */
    private val list: List<VehicleInfo>

    init {
        this.list = list
    }

    override fun getItem(position: Int): Any {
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
        // The cast holds because getItem only returns elements of the VehicleInfo list.
        val vehicleInfo = getItem(position) as VehicleInfo
        val viewHolder: ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(MyApplication.instance()).inflate(R.layout.item_cybp_vehicle, null)
            viewHolder = ViewHolder()
            viewHolder.clsbdh = convertView.findViewById(R.id.clsbdh)
            viewHolder.hphm = convertView.findViewById(R.id.hphm)
            viewHolder.hpzl = convertView.findViewById(R.id.hpzl)
            viewHolder.clpp = convertView.findViewById(R.id.clpp)
            viewHolder.csys = convertView.findViewById(R.id.csys)
            viewHolder.shbtgyy = convertView.findViewById(R.id.shbtgyy)
            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }
        // Three views read differently named properties: clpp takes clpp1, hpzl takes hpzlmc and
        // csys takes csysmc. The other three views read properties of the same name.
        viewHolder.clpp!!.text = vehicleInfo.clpp1
        viewHolder.clsbdh!!.text = vehicleInfo.clsbdh
        viewHolder.hphm!!.text = vehicleInfo.hphm
        viewHolder.hpzl!!.text = vehicleInfo.hpzlmc
        viewHolder.csys!!.text = vehicleInfo.csysmc
        viewHolder.shbtgyy!!.text = vehicleInfo.shbtgyy
        return convertView!!
    }

    private class ViewHolder {
        var clpp: TextView? = null
        var clsbdh: TextView? = null
        var hphm: TextView? = null
        var hpzl: TextView? = null
        var csys: TextView? = null
        var shbtgyy: TextView? = null
    }
}
