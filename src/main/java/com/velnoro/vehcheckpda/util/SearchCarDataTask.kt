/*
 * Runs a vehicle search by jyxm, dlrq and clsbdh on a background thread and shows the hits in a
 * list. The reply is parsed with SearchCarDataType. A local SearchCarDataResult, posted to the UI
 * thread, then rewrites the shared list that the adapter displays, closes the dialog and refreshes
 * the adapter.
 */
package com.velnoro.vehcheckpda.util

import android.app.ProgressDialog
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.widget.Toast
import com.velnoro.vehcheckpda.adapter.VehicleListAdapter
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.VehicleInfo
import com.google.gson.Gson
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class SearchCarDataTask(private val jyxm: String,
                        private val dlrq: String?,
                        private val clsbdh: String,
                        private val list: ArrayList<VehicleInfo>,
                        private val progressDialog: ProgressDialog,
                        private val drawer: DrawerLayout,
                        private val activity: AppCompatActivity,
                        private val adapter: VehicleListAdapter) : ((AnkoAsyncContext<SystemUtil>) -> Unit) {
    override fun invoke(asyncContext: AnkoAsyncContext<SystemUtil>) {
        // dlrq may be null and is put into the map as it is.
        val param = linkedMapOf("jyxm" to jyxm,
                "dlrq" to dlrq,
                "clsbdh" to clsbdh)

        val type = SearchCarDataType().type
        val gson = Gson()
        val data = gson.fromJson<MsgData<*>>(WebServiceUtil.getFromVehCheckService("queryVehListByCondNew", param), type) as MsgData<*>

        // Declared inside invoke so it can use the task's private list, dialog, drawer, activity
        // and adapter directly; only data is passed in.
        class SearchCarDataResult(private val data: MsgData<*>) : ((SystemUtil) -> Unit) {
            override fun invoke(args: SystemUtil) {
                // The list is cleared before the code is checked, so a failed search leaves it
                // empty, and notifyDataSetChanged below then shows an empty list.
                list.clear()
                progressDialog.dismiss()
                if (data.code!! > 0) {
                    (data.data!! as Iterable<VehicleInfo>).forEach {
                        list.add(it)
                    }
                    //关闭侧拉栏当请求到数据之后
                    drawer.closeDrawer(Gravity.START)
                } else {
                    // The error text takes the form [code]:msg; for example, code -1 with msg "x"
                    // shows [-1]:x.
                    Toast.makeText(activity, "[" + data.code + "]:" + data.msg, Toast.LENGTH_LONG).show()
                }

                adapter.notifyDataSetChanged()
            }
        }

        asyncContext.uiThread(SearchCarDataResult(data))
    }
}
