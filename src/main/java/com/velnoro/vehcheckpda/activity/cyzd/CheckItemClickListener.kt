/*
 * Opens a dialog with yes, no and normal buttons when an entry in the check item list is tapped.
 * The yes and no buttons go to YesItemClickListener and NoItemClickListener, which receive this
 * listener, the position and the shown dialog. The normal button stores the activity's normal
 * value in activity.map under the item's itemCode, refreshes both list adapters and dismisses the
 * dialog.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Button

import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.adapter.CheckItemListAdapter
import com.velnoro.vehcheckpda.entity.CheckItem

import org.jetbrains.anko.alert

class CheckItemClickListener(val activity: SurfaceCheckDetailActivity,
                             val checkItemListAdapter: CheckItemListAdapter) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {

        val dialogView = LayoutInflater.from(activity).inflate(R.layout.surface_detail_check_item_dialog, null)
        val alert = activity.alert {
            customView = dialogView
        }
        // show() returns the dialog that the buttons dismiss, so it is shown before their
        // listeners are attached.
        val dialog = alert.show()
        val yes = dialogView.findViewById<Button>(R.id.yes)
        yes.setOnClickListener(YesItemClickListener(this, position, dialog))

        val no = dialogView.findViewById<Button>(R.id.no)
        no.setOnClickListener(NoItemClickListener(this, position, dialog))

        val normal = dialogView.findViewById<Button>(R.id.normal)
        normal.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity.map!![checkItemListAdapter.getItem(position).itemCode!!] = activity.normal!!
                checkItemListAdapter.notifyDataSetChanged()
                activity.checkResultListAdapter!!.notifyDataSetChanged()
                dialog.dismiss()
            }
        })
    }
}
