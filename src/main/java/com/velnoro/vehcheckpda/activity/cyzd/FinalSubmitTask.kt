/*
 * Runs the final submission off the UI thread, then returns to the UI thread to dismiss the
 * progress dialog and report the result.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.uiThread

class FinalSubmitTask(private val activity: SurfaceCheckDetailActivity) : (AnkoAsyncContext<AnkoAsyncContext<AnkoAsyncContext<SurfaceCheckDetailActivity>>>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<AnkoAsyncContext<AnkoAsyncContext<SurfaceCheckDetailActivity>>>) {
        val returnData = activity.finalSubmit()

        asyncContext.uiThread {
            activity.progressDialog!!.dismiss()
            // A code above zero counts as success and goes to exitAlert; zero or below shows the
            // code and msg in an alert.
            if (returnData.code!! > 0) {
                activity.exitAlert("外检数据提交成功", true)
            } else {
                activity.alert {
                    title = "提示"
                    message = "外检数据提交失败:\n[" + returnData.code + "]:" + returnData.msg
                    positiveButton("确定") {}
                }.show()
            }
        }
    }
}
