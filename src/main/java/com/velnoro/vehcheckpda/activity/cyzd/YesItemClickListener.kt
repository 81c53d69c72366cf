/*
 * When the yes button is clicked, stores the activity's yes value under the chosen item's itemCode
 * in the shared map. It then refreshes both list adapters and closes the selection dialog.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.content.DialogInterface
import android.view.View
import com.velnoro.vehcheckpda.entity.CheckItem

/**
 * ListView项目选择pass时被选择触发事件
 */
class YesItemClickListener(
        private val owner: CheckItemClickListener,
        private val position: Int,
        private val select: DialogInterface
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // position indexes the check item adapter. The adapters refresh only after this write, so
        // both lists show the new result.
        owner.activity.map!!.put(owner.checkItemListAdapter.getItem(position).itemCode!!, owner.activity.yes!!)//add pass item into map
        owner.checkItemListAdapter.notifyDataSetChanged()//updata checkitemlistadapter data
        owner.activity.checkResultListAdapter!!.notifyDataSetChanged()//updata checkresultlistadapter data
        select.dismiss()//关闭对话框
    }
}
