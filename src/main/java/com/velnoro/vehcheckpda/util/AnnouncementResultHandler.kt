/*
 * Handles an announcement query result on the UI side. It always closes the progress dialog first.
 * On success it opens QueryAnnouncementDetailActivity with the three result lists; on failure it
 * shows an alert with the server message or a fallback text.
 */
package com.velnoro.vehcheckpda.util

import android.content.Intent
import android.os.Bundle
import android.content.DialogInterface
import android.support.v7.app.AppCompatActivity

import com.velnoro.vehcheckpda.activity.cyzd.QueryAnnouncementDetailActivity
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.PcbParaResultInfo

import org.jetbrains.anko.alert

class AnnouncementResultHandler(private val progressDialog: DialogInterface, private val activity: AppCompatActivity, private val data: MsgData<PcbParaResultInfo>?) : (SystemUtil) -> Unit {
    override fun invoke(it: SystemUtil) {
        progressDialog.dismiss()
        // A positive code means success. Because data, code and data.data are asserted non-null, a
        // missing response or missing payload throws NullPointerException here instead of showing
        // the alert.
        if (data!!.code!! > 0) {
            val vehList = data.data!!.vehList
            val chassisList = data.data!!.chassisList
            val photodesList = data.data!!.photodesList
            val intent = Intent(activity, QueryAnnouncementDetailActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelableArrayList("vehList", vehList)
            bundle.putParcelableArrayList("chassisList", chassisList)
            bundle.putParcelableArrayList("photodesList", photodesList)
            // All three lists go inside one Bundle stored under the extra key "data", so the
            // detail screen must read them from that bundle.
            intent.putExtra("data", bundle)
            activity.startActivity(intent)
        } else {
            activity.alert {
                title = "提示"
                message = (data.msg ?: "获取公告失败")
                positiveButton("确定") { }
            }.show()
        }
    }
}
