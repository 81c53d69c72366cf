/*
 * Fills the upload failure alert with a title, a message taken from the caught exception and a
 * confirm button.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.content.DialogInterface
import android.util.Log
import org.jetbrains.anko.AlertBuilder

class UploadFailureDialog :(AlertBuilder<out DialogInterface>)->Unit {
    var failure: UploadFailureAction
    constructor(failure: UploadFailureAction) : super() {
        this.failure = failure
    }

    override fun invoke(alertBuilder: AlertBuilder<out DialogInterface>) {
        alertBuilder.setTitle("提示")
        // Falls back to the full stack trace when the exception carries no message.
        alertBuilder.setMessage(failure.e.message?: Log.getStackTraceString(failure.e))
        alertBuilder.positiveButton("确定", UploadFailureDialogOk)
    }
}
