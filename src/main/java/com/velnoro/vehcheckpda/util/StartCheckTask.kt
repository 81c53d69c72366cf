/*
 * Starts detection for one vehicle and jyxm, and on success chains into loading the check items.
 * StartCheckTask sends the start request off the UI thread. StartCheckResult then either keeps the
 * progress dialog open with a new message and passes the dialog, vehicle, jyxm and event on to
 * SystemUtil.startGetInitData, or dismisses the dialog and alerts.
 */
package com.velnoro.vehcheckpda.util

import android.app.ProgressDialog
import android.support.v7.app.AppCompatActivity
import com.velnoro.vehcheckpda.entity.CheckItem
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.VehicleInfo
import com.google.gson.Gson
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class StartCheckTask(val xzveh: VehicleInfo,
                     val jyxm: String,
                     val progressDialog: ProgressDialog,
                     val activity: AppCompatActivity,
                     val event: (List<CheckItem>) -> Unit
) : ((AnkoAsyncContext<SystemUtil>) -> Unit) {
    override fun invoke(asyncContext: AnkoAsyncContext<SystemUtil>) {
        val gson = Gson()
        val param = linkedMapOf("info" to gson.toJson(hashMapOf("jylsh" to xzveh.jylsh,
                "jcxdh" to PrefUtil.getString("sfLaneValue", ""),
                "jycs" to xzveh.jycs,
                "hpzl" to xzveh.hpzl,
                "hphm" to xzveh.hphm,
                "clsbdh" to xzveh.clsbdh,
                "jyxm" to jyxm
                )))
        // Raw MsgData parse: only the code decides the branch, and the payload is not used.
        val data = gson.fromJson(WebServiceUtil.getFromVehCheckService("requestDetectingStartNew", param), MsgData::class.java)
        asyncContext.uiThread(StartCheckResult(this, data))
    }
}

class StartCheckResult(private val task: StartCheckTask,
                       private val data: MsgData<*>
) : ((SystemUtil) -> Unit) {
    override fun invoke(args: SystemUtil) {
        // On success the dialog stays showing because the next step receives it; only the failure
        // branch dismisses it here.
        if (data.code!! > 0) {
            //设置进度对话框文本消息
            task.progressDialog.setMessage("初始化检测数据中...")
            SystemUtil.startGetInitData(task.activity, task.progressDialog, task.xzveh, task.jyxm, task.event)
        } else {
            task.progressDialog.dismiss()
            SystemUtil.alert(task.activity, data)
        }
    }
}
