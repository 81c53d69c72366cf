/*
 * Runs on the UI thread after all uploads succeed. It changes the progress message and starts
 * VerifyPhotoWorker as a nested async task on ctx, with an error handler from
 * SystemUtil.asyncError for the activity and its progress dialog.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import com.velnoro.vehcheckpda.util.SystemUtil
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync

class VerifyPhotoStart:(SurfaceCheckDetailActivity)->Unit {
    var worker: UploadWorker
    var ctx:AnkoAsyncContext<SurfaceCheckDetailActivity>

    constructor(worker: UploadWorker,ctx:AnkoAsyncContext<SurfaceCheckDetailActivity>) : super() {
        this.worker = worker
        this.ctx=ctx
    }

    override fun invoke(it: SurfaceCheckDetailActivity) {
        worker.listener.activity.progressDialog!!.setMessage("服务器正在验证图片有效性...")
        ctx.doAsync(SystemUtil.asyncError(it, it.progressDialog), VerifyPhotoWorker(this))
    }
}
