/*
 * Asks the server, on a background thread, to verify the uploaded photos, then posts the outcome
 * to the UI thread.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class VerifyPhotoWorker:(AnkoAsyncContext<AnkoAsyncContext<SurfaceCheckDetailActivity>>)->Unit {

    var start: VerifyPhotoStart

    constructor(start: VerifyPhotoStart) : super() {
        this.start = start
    }

    override fun invoke(ctx: AnkoAsyncContext<AnkoAsyncContext<SurfaceCheckDetailActivity>>) {
        val msg = start.worker.listener.activity.verifyPhotoMd5FromServer()
        // A null code counts as failure and gets the failure dialog.
        if ((msg.code ?: 0) > 0) {
            ctx.uiThread(VerifyPhotoSuccess(this, ctx))
        } else {
            ctx.uiThread(VerifyPhotoFailure(this, msg))
        }

    }
}
