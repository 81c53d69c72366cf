/*
 * When the no button is clicked, stores the activity's no value under the chosen item's itemCode
 * in the shared map. It then refreshes both list adapters so they redraw and closes the selection
 * dialog.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.content.DialogInterface
import android.view.View
import com.velnoro.vehcheckpda.entity.CheckItem

/**
 * ListView项目选择为no（不通过）时被选择触发事件，同YesItemClickListener
 */
class NoItemClickListener(private val owner: CheckItemClickListener, private val position: Int,
                          private val select: DialogInterface) : View.OnClickListener{
    override fun onClick(v: View?) {
        // put replaces any earlier result for the same itemCode, so switching from yes to no
        // overwrites the entry.
        owner.activity.map!!.put(owner.checkItemListAdapter.getItem(position).itemCode!!, owner.activity.no!!)//add onpass item into map
        owner.checkItemListAdapter.notifyDataSetChanged()//update checkitemlistadapter data
        owner.activity.checkResultListAdapter!!.notifyDataSetChanged()//updata checkresultlistadapter data
        select.dismiss()//关闭对话框
    }
}
