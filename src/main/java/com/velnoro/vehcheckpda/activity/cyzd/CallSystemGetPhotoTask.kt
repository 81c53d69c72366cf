/*
 * Runs as a background async body. It requests a capture from the vehicle-check service, passing
 * jylsh, the saved lane and the type flag, and parses the reply as MsgData. Then, on the UI
 * thread, it dismisses the progress dialog, marks the current image item on success and toasts the
 * reply message.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.util.PrefUtil
import com.velnoro.vehcheckpda.util.WebServiceUtil
import com.google.gson.Gson
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

/**
 * 系统调用摄像头获图
 */
class CallSystemGetPhotoTask(private val activity: SurfaceCheckDetailActivity, private val type: String)
    : (AnkoAsyncContext<SurfaceCheckDetailActivity>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<SurfaceCheckDetailActivity>) {
        // This blocking service call runs off the main thread. The linked map keeps the parameters
        // in the order jylsh, cdh, flag. cdh falls back to an empty string when no sfLaneValue is
        // saved.
        val responseMsgData = Gson()
                .fromJson(
                        WebServiceUtil.getFromVehCheckService(
                                "reqCaptureWjzpNew",
                                linkedMapOf(
                                        "jylsh" to activity.carData!!.jylsh,
                                        "cdh" to PrefUtil.getString("sfLaneValue", ""),
                                        "flag" to type
                                )
                        ),
                        MsgData::class.java
                )

        // Dialog, list and toast changes must run on the main thread, so they wait for this block.
        context.uiThread {
            activity.progressDialog!!.dismiss()
            if(responseMsgData.code!! > 0) {//返回码大于0，拍图成功
                // For example, code 1 sets iscallsystemok to "1" on the item at currentImageId.
                // Code 0 or below leaves the item unchanged, but the message is toasted either
                // way.
                activity.imageItemList!![activity.currentImageId!!]["iscallsystemok"] = "1"//ok->1
            }
            activity.toast(responseMsgData.msg!!)//弹出返回的信息
        }
    }
}
