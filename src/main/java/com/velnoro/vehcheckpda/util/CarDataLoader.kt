/*
 * Loads vehicles for one jyxm in an Anko async task. The web service call and Gson parsing run off
 * the UI thread. The caller's list, refresh layout and adapter are then updated on the UI thread,
 * and the list's contents are replaced in place.
 */
package com.velnoro.vehcheckpda.util

import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.velnoro.vehcheckpda.adapter.VehicleListAdapter
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.VehicleInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.scwang.smartrefresh.layout.api.RefreshLayout

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class CarDataLoader(private val jyxm: String, private val list: ArrayList<VehicleInfo>, private val refreshLayout: RefreshLayout, private val activity: AppCompatActivity, private val adapter: VehicleListAdapter) : (AnkoAsyncContext<SystemUtil>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<SystemUtil>): Unit = asyncContext.run {
        val vehInspectionsStr = WebServiceUtil.getFromVehCheckService(
                "queryVehListForInspectionNew", linkedMapOf("jyxm" to jyxm, "flag" to "0"))
        // The anonymous subclass keeps the generic List<VehicleInfo> type that a plain class
        // literal would lose.
        val type = object : TypeToken<MsgData<List<VehicleInfo>>>() {}.type
        val data = Gson().fromJson<MsgData<List<VehicleInfo>>>(vehInspectionsStr, type)
        uiThread {
            // The list is cleared before the code is checked, so a failed load leaves it empty
            // rather than stale.
            list.clear()
            if (data.code!! > 0) {
                data.data!!.forEach {
                    list.add(it)
                }
                refreshLayout.finishRefresh()
            } else {
                Toast.makeText(activity, "[${data.code}]:${data.msg}", Toast.LENGTH_LONG).show()
                // Passing false ends the refresh as failed.
                refreshLayout.finishRefresh(false)
            }
            adapter.notifyDataSetChanged()
        }
    }
}
