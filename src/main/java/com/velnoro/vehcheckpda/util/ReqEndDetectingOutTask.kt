/*
 * Sends the request that ends detection for one vehicle and jyxm, then posts
 * ReqEndDetectingOutResult to the UI thread. progressDialog and activity stay public because that
 * result object, and FinishActivityAction through it, reach back into them.
 */
package com.velnoro.vehcheckpda.util

import android.app.ProgressDialog
import android.support.v7.app.AppCompatActivity
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.VehicleInfo
import com.google.gson.Gson
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class ReqEndDetectingOutTask(private val xzveh: VehicleInfo,
                             private val jyxm: String,
                             val progressDialog: ProgressDialog,
                             val activity: AppCompatActivity) : ((AnkoAsyncContext<SystemUtil>) -> Unit) {
    override fun invoke(asyncContext: AnkoAsyncContext<SystemUtil>) {
        val gson = Gson()
        // The vehicle fields and the lane value from preferences ("" when unset) are serialized
        // into one JSON string under the info key.
        val param = linkedMapOf("info" to gson.toJson(hashMapOf("jylsh" to xzveh.jylsh,
                "jcxdh" to PrefUtil.getString("sfLaneValue", ""),
                "jycs" to xzveh.jycs,
                "jyxm" to jyxm,
                "hpzl" to xzveh.hpzl,
                "hphm" to xzveh.hphm,
                "clsbdh" to xzveh.clsbdh)))
        // Parsed with the raw MsgData class, so the result handler can branch on code, but any
        // payload is not mapped to an entity type.
        val data = gson.fromJson(WebServiceUtil.getFromVehCheckService("reqEndDetectingOutNew", param), MsgData::class.java)

        asyncContext.uiThread(ReqEndDetectingOutResult(this, data))
    }

}
