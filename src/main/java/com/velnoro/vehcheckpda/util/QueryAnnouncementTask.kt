/*
 * Sends clpp1 and clxh to the queryPcbParaNew service off the UI thread. The reply is parsed with
 * the AnnouncementResultType token and handed to AnnouncementResultHandler on the UI thread.
 */
package com.velnoro.vehcheckpda.util

import android.app.ProgressDialog
import android.support.v7.app.AppCompatActivity
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.PcbParaResultInfo
import com.google.gson.Gson
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class QueryAnnouncementTask(private val clpp1: String?,
                            private val clxh: String?,
                            val progressDialog: ProgressDialog,
                            val activity: AppCompatActivity) : ((AnkoAsyncContext<SystemUtil>) -> Unit) {
    override fun invoke(asyncContext: AnkoAsyncContext<SystemUtil>) {
        val gson = Gson()
        val type = AnnouncementResultType().type
        // The pair becomes one JSON string sent as the info parameter; with a default Gson
        // instance, a null clpp1 or clxh is left out of that JSON.
        val param = linkedMapOf("info" to gson.toJson(hashMapOf("clpp1" to clpp1, "clxh" to clxh)))

        // The service response is URL-encoded twice
        val data = gson.fromJson<MsgData<*>>(SystemUtil.urlDecode(SystemUtil.urlDecode(WebServiceUtil.getFromVehCheckService("queryPcbParaNew", param))),
                type) as MsgData<*>

        // The dialog is not dismissed here; it goes to the handler along with the parsed reply.
        asyncContext.uiThread(AnnouncementResultHandler(progressDialog, activity, data as MsgData<PcbParaResultInfo>))
    }
}
