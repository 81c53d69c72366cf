/*
 * Fills an Anko alert asking whether to retake a photo the system camera already captured, and
 * wires its two buttons to the listeners.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class ExitDialogBuilder(val activity:SurfaceCheckDetailActivity):(AlertBuilder<out DialogInterface>)->Unit {

    override fun invoke(alertBuilder: AlertBuilder<out DialogInterface>) {
        alertBuilder.title = "提示"
        alertBuilder.message = "当前位置调用系统拍照已经成功，是否重拍?"
        // Passing this lets the listener reach the activity's image list.
        alertBuilder.positiveButton(
            "确定",
            ExitDialogPositiveListener(
                this
            )
        )
        alertBuilder.negativeButton("取消", ExitDialogNegativeListener)
    }
}
