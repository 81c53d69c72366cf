/*
 * Builds the verification failure alert, which shows the reply's code and message.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class VerifyPhotoFailureDialog:(AlertBuilder<out DialogInterface>)->Unit {
    var failure: VerifyPhotoFailure
    constructor(failure: VerifyPhotoFailure) : super() {
        this.failure = failure
    }

    override fun invoke(it: AlertBuilder<out DialogInterface>) {
        it.setTitle("提示")
        // A code of -2 with msg "bad md5" shows as the prefix, a new line and "[-2]:bad md5"; a
        // null part prints as null.
        it.setMessage("验证异常:\n["+failure.data.code+"]:"+failure.data.msg)
        it.positiveButton("确定", VerifyPhotoFailureOk)
    }

}
