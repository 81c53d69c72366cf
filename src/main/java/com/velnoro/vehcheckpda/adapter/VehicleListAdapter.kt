/*
 * Binds a list of VehicleInfo records to list rows, inflating one item_vehicle row per record.
 * Rows are recycled: a new row gets a ViewHolder that caches its seven TextViews in the view's
 * tag, and a reused row reads that holder back, so each call only sets the texts.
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

class VehicleListAdapter(private val list: List<VehicleInfo>) : BaseAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): VehicleInfo {
        return list[position]
    }

    /**
     * The position itself is returned as the id, and no field of the record is used.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = getItem(position)
        var view: View
        val holder: ViewHolder
        // A null convertView means there is no row to recycle. The row is inflated with the
        // application context and a null parent, which is why the lint warning is suppressed. The
        // looked-up views are cached in the tag so later reuses skip findViewById.
        if (convertView == null) {
            view = LayoutInflater.from(MyApplication.instance()).inflate(R.layout.item_vehicle, null)
            holder = ViewHolder()
            holder.clsbdh = view.findViewById(R.id.clsbdh)
            holder.hphm = view.findViewById(R.id.hphm)
            holder.hpzl = view.findViewById(R.id.hpzl)
            holder.clpp = view.findViewById(R.id.clpp)
            holder.csys = view.findViewById(R.id.csys)
            holder.jylb = view.findViewById(R.id.jylb)
            holder.jylbmc = view.findViewById(R.id.jylbmc)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        holder.clpp!!.text = item.clpp1
        holder.clsbdh!!.text = item.clsbdh
        holder.hphm!!.text = item.hphm
        holder.hpzl!!.text = item.hpzlmc
        holder.csys!!.text = item.csysmc
        // Only a jycs of exactly "1" shows 初检, and any other value, null included, shows 复检.
        holder.jylb!!.text = if (("1") == item.jycs) "初检" else "复检"
        holder.jylbmc!!.text = item.jylbmc
        return view
    }

    private class ViewHolder {
        var hphm: TextView? = null
        var hpzl: TextView? = null
        var clpp: TextView? = null
        var csys: TextView? = null
        var clsbdh: TextView? = null
        var jylb: TextView? = null
        var jylbmc: TextView? = null
    }
}
