/*
 * Runs as the body of an Anko async task, calling the road-snapshot service with the serial
 * number, snapshot flag, inspection item and the saved lane number, then parsing the reply as
 * MsgData. It then switches to the UI thread to dismiss the progress dialog, and either runs the
 * callback or shows an alert.
 */
package com.velnoro.vehcheckpda.util

import android.app.ProgressDialog
import android.support.v7.app.AppCompatActivity

import com.velnoro.vehcheckpda.entity.MsgData
import com.google.gson.Gson

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * 道路抓拍请求任务
 *
 * @param jylsh 流水号
 * @param type  抓拍标志
 * @param jyxm  检测项目
 * @param progressDialog 进度对话框
 * @param event 返回码大于0时执行的事件
 * @param activity 对应的Activity
 */
internal class StartSnapTask(private val jylsh: String, private val type: String,
                             private val jyxm: String, private val progressDialog: ProgressDialog,
                             private val event: () -> Unit, private val activity: AppCompatActivity) : (AnkoAsyncContext<SystemUtil>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<SystemUtil>) {
        val gson = Gson()
        // The lane number is read from preferences at call time under "sfLaneValue", and is empty
        // if unset.
        val res = gson.fromJson(WebServiceUtil.getFromVehCheckService("reqRoadSnapshotNew",
                linkedMapOf("info" to gson.toJson(hashMapOf(
                        "jylsh" to jylsh,
                        "flag" to type,
                        "cdh" to PrefUtil.getString("sfLaneValue", ""),
                        "jcxm" to jyxm)))),
                MsgData::class.java)
        // The dialog and alert touch views, so this work goes to the UI thread.
        asyncContext.uiThread {
            progressDialog.dismiss()
            // A positive code counts as success: 1 runs the event, while 0 or -9 shows the alert.
            if (res.code!! > 0) {
                event()
            } else {
                SystemUtil.alert(activity, res)
            }
        }
    }
}
