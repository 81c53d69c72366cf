/*
 * Binds a list of PcbChassis records to list rows, one item_pcb_chassis row per record. getView
 * reuses a recycled row when one is passed in and takes its four TextViews from the ViewHolder
 * kept in the row's tag, so findViewById runs only when a row is first inflated. For ggrq, only
 * the text before the first space is shown; a value without a space is shown whole, and a null
 * ggrq throws.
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
import com.velnoro.vehcheckpda.entity.PcbChassis

class PcbChassisListAdapter(private val list: List<PcbChassis>) : BaseAdapter() {

    /**
     * The row is inflated with a null parent, which is what the lint warning is about, so the row
     * root's layout params are not resolved against the list.
     */
    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val item = getItem(position)

        val rowView: View
        val holder: ViewHolder
        if (convertView == null){
            rowView = LayoutInflater.from(MyApplication.instance()).inflate(R.layout.item_pcb_chassis,null)

            holder = ViewHolder()
            holder.dpid = rowView.findViewById(R.id.pcbChassisDpid)
            holder.qymcid = rowView.findViewById(R.id.pcbChassisQymcid)
            holder.pc = rowView.findViewById(R.id.pcbChassisPc)
            holder.ggrq = rowView.findViewById(R.id.pcbChassisGgrq)

            rowView.tag = holder
        } else {
            rowView = convertView
            // The cast holds because every row this adapter inflates gets a ViewHolder as its tag
            // above.
            holder = convertView.tag as ViewHolder
        }

        holder.dpid!!.text = item.dpid
        holder.qymcid!!.text = item.qyid
        holder.pc!!.text = item.pc
        // Show only the date part of the announcement date
        holder.ggrq!!.text = item.ggrq!!.split(" ")[0]

        return rowView
    }

    override fun getItem(position: Int): PcbChassis {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * Ids are just row positions, so an id does not stay with a record if the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private class ViewHolder {
        var dpid: TextView? = null
        var qymcid: TextView? = null
        var pc: TextView? = null
        var ggrq: TextView? = null
    }
}
