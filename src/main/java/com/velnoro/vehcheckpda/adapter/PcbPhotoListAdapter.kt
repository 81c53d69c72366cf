/*
 * Shows PcbPhotoDes entries as rows holding either a progress view or the entry's photo, and opens
 * a dialog with the photo when a loaded photo is tapped. Rows are recycled through a ViewHolder
 * kept in the row tag. An entry whose zp is still null shows the progress view; its photo appears
 * the next time getView runs for it after zp is set. The activity is held only to build that
 * dialog.
 */
package com.velnoro.vehcheckpda.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.application.MyApplication
import com.velnoro.vehcheckpda.entity.PcbPhotoDes

import kotlinx.android.synthetic.main.dialog_pcb_photo.view.*

import org.jetbrains.anko.alert

class PcbPhotoListAdapter(private val list: List<PcbPhotoDes>,private val activity: Activity) : BaseAdapter() {

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val item = getItem(position)

        val rowView: View
        val holder: ViewHolder
        if (convertView == null){
            rowView = LayoutInflater.from(MyApplication.instance()).inflate(R.layout.item_pcb_photo,null)

            holder = ViewHolder()
            holder.zp = rowView.findViewById(R.id.pcbPhotoZp)
            holder.progress = rowView.findViewById(R.id.pcbPhotoProgress)
            holder.pc = rowView.findViewById(R.id.pcbPhotoPc)

            rowView.tag = holder
        } else {
            rowView = convertView
            holder = convertView.tag as ViewHolder
        }

        // Show the progress view until the photo has been loaded
        if (item.zp == null) {
            holder.progress!!.visibility = View.VISIBLE
            holder.zp!!.visibility = View.GONE
        } else {
            holder.zp!!.setImageBitmap(item.zp)
            // Both visibilities are set in each branch because a recycled row can arrive showing
            // the other state.
            holder.progress!!.visibility = View.GONE
            holder.zp!!.visibility = View.VISIBLE

            // The listener captures this item, so a tap shows this row's bitmap, and the dialog
            // layout is inflated again on every tap.
            holder.zp!!.setOnClickListener{
                val alertView = LayoutInflater.from(MyApplication.instance())
                        .inflate(R.layout.dialog_pcb_photo, null)
                alertView.dialogPcbPhotoZp.setImageBitmap(item.zp)
                // The dialog is built on the activity through Anko's alert, and show returns the
                // handle that the dialog's own button uses below to close it.
                val di = activity.alert {
                    customView = alertView
                }.show()
                alertView.dialogPcbPhotoQd.setOnClickListener {
                    di.dismiss()
                }
            }
        }

        holder.pc!!.text = item.pc

        return rowView
    }

    override fun getItem(position: Int): PcbPhotoDes {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * Ids are row positions, not tied to the entries.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private class ViewHolder {
        var zp: ImageView? = null
        var pc: TextView? = null
        var progress: LinearLayout? = null
    }
}
