/*
 * Binds a list of PcbVehicle records to item_pcb_vehicle rows, showing cllx, clpp1, pc and the
 * ggrq value. getView reuses a recycled row when given one and reads its TextViews from the
 * ViewHolder in the row tag, so lookups happen only on first inflation. For ggrq only the text
 * before the first space is shown; a value with no space is shown whole and a null ggrq throws.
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
import com.velnoro.vehcheckpda.entity.PcbVehicle

class PcbVehListAdapter(private val list: List<PcbVehicle>) : BaseAdapter() {

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val item = getItem(position)

        val rowView: View
        val holder: ViewHolder
        if (convertView == null){
            // The null parent here is why the lint warning is suppressed.
            rowView = LayoutInflater.from(MyApplication.instance()).inflate(R.layout.item_pcb_vehicle,null)

            holder = ViewHolder()
            holder.cllx = rowView.findViewById(R.id.pcbVehCllx)
            holder.zwpp = rowView.findViewById(R.id.pcbVehZwpp)
            holder.pc = rowView.findViewById(R.id.pcbVehPc)
            holder.ggrq = rowView.findViewById(R.id.pcbVehGgrq)

            rowView.tag = holder
        } else {
            rowView = convertView
            // Only rows inflated above, each tagged with a ViewHolder, are expected back here.
            holder = convertView.tag as ViewHolder
        }
        holder.cllx!!.text = item.cllx
        holder.zwpp!!.text = item.clpp1
        holder.pc!!.text = item.pc
        // Show only the date part of the announcement date
        holder.ggrq!!.text = item.ggrq!!.split(" ")[0]

        return rowView
    }

    override fun getItem(position: Int): PcbVehicle {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * Positions double as ids, so they do not follow a record when the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private class ViewHolder {
        var cllx: TextView? = null
        var zwpp: TextView? = null
        var pc: TextView? = null
        var ggrq: TextView? = null
    }
}
