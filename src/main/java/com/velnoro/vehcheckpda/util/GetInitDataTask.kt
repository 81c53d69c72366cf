/*
 * Fetches the server's initialized check items for one vehicle and jyxm off the UI thread, then
 * reports back on it. GetInitDataTask builds the request and parses the reply with a typed Gson
 * token, then posts GetInitDataResult to the UI thread. That result dismisses the shared progress
 * dialog and either passes the item list to event or shows an alert.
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

class GetInitDataTask(private val xzveh: VehicleInfo,
                      private val jyxm: String,
                      val progressDialog: ProgressDialog,
                      val event: (List<CheckItem>) -> Unit,
                      val activity: AppCompatActivity
) : ((AnkoAsyncContext<SystemUtil>) -> Unit) {
    override fun invoke(asyncContext: AnkoAsyncContext<SystemUtil>) {
        //获取服务端已经初始化的检测项目对象
        val gson = Gson()
        val param = linkedMapOf("jylsh" to xzveh.jylsh, "jyxm" to jyxm, "cdh" to PrefUtil.getString("sfLaneValue", ""))
        // The GetInitDataType token keeps the List<CheckItem> generic type, so the data elements
        // are parsed as CheckItem objects rather than plain maps.
        val data = gson.fromJson<MsgData<*>>(WebServiceUtil.getFromVehCheckService("reqCheckItemsNew", param), GetInitDataType()
                .type) as MsgData<*>
        asyncContext.uiThread(GetInitDataResult(this, data))
    }
}

class GetInitDataResult(private val task: GetInitDataTask,
                        private val data: MsgData<*>) : ((SystemUtil) -> Unit) {
    override fun invoke(args: SystemUtil) {
        task.progressDialog.dismiss()
        // Positive codes count as success: 1 hands the list to event, while 0 or -3 shows the
        // alert instead.
        if (data.code!! > 0) {
            task.event.invoke(data.data!! as List<CheckItem>)
        } else {
            SystemUtil.alert(task.activity, data)
        }
    }
}
