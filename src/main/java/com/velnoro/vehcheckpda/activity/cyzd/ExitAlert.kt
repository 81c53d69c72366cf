/*
 * Builds the exit dialog. Confirming deletes the activity's image directory and finishes the
 * activity. A cancel button appears only when allOk is false.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.content.DialogInterface
import com.velnoro.vehcheckpda.util.SystemUtil
import org.jetbrains.anko.AlertBuilder

/**
 * 退出提示框
 */
class ExitAlert(
        private val activity: SurfaceCheckDetailActivity,
        private val msg: String?,
        private val allOk: Boolean
) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(
            alertBuilder: AlertBuilder<out DialogInterface>
    ) {
        alertBuilder.setTitle("提示")
        alertBuilder.setMessage(msg)
        if (!allOk) {//允许取消
            alertBuilder.negativeButton("取消") {}
        } else {
            // With allOk true, a back press or outside touch reopens the same dialog, so
            // confirming is the only way out.
            alertBuilder.onCancelled { alertBuilder.show() }//不允许手动取消
        }
        alertBuilder.positiveButton("确认") {
            // imageDir must be non-null, or the !! throws and finish never runs.
            SystemUtil.deleteImageDir(activity.imageDir!!)//删除照片目录
            activity.finish()//确认即退出
        }
    }
}
