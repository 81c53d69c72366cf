/*
 * Sends the same requestDetectingStartNew request as StartCheckTask, with the same fields, but
 * stops there instead of loading check items. StartProjectResult closes the progress dialog first
 * in both branches. It then runs the no-argument event on a positive code or shows the server
 * alert otherwise.
 */
package com.velnoro.vehcheckpda.util

import android.app.ProgressDialog
import android.support.v7.app.AppCompatActivity
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.VehicleInfo
import com.google.gson.Gson
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class StartProjectTask(private val xzveh: VehicleInfo,
                       private val jyxm: String,
                       val progressDialog: ProgressDialog,
                       val event: () -> Unit,
                       val activity: AppCompatActivity
) : ((AnkoAsyncContext<SystemUtil>) -> Unit) {
    override fun invoke(asyncContext: AnkoAsyncContext<SystemUtil>) {
        val gson = Gson()
        // The key order differs from StartCheckTask, but a HashMap gives no set order in the JSON
        // anyway.
        val param = linkedMapOf("info" to gson.toJson(hashMapOf("jylsh" to xzveh.jylsh,
                "jcxdh" to PrefUtil.getString("sfLaneValue", ""),
                "jycs" to xzveh.jycs,
                "hpzl" to xzveh.hpzl,
                "hphm" to xzveh.hphm,
                "clsbdh" to xzveh.clsbdh,
                "jyxm" to jyxm)))
        val data = gson.fromJson(WebServiceUtil.getFromVehCheckService("requestDetectingStartNew", param), MsgData::class.java)

        asyncContext.uiThread(StartProjectResult(this, data))
    }
}

class StartProjectResult(private val task: StartProjectTask,
                         private val data: MsgData<*>
) : ((SystemUtil) -> Unit) {
    override fun invoke(args: SystemUtil) {
        // Dismissed before branching, so neither event nor the alert starts with the dialog still
        // up; for example, code 2 runs event and code 0 alerts.
        task.progressDialog.dismiss()
        if (data.code!! > 0) {
            task.event.invoke()
        } else {
            SystemUtil.alert(task.activity, data)
        }
    }
}
