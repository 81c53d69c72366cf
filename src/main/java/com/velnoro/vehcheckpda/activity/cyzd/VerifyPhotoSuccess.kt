/*
 * Runs on the UI thread once the server accepts the photos. It shows a success toast, updates the
 * progress message and starts FinalSubmitTask in the background.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import com.velnoro.vehcheckpda.util.SystemUtil
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast

class VerifyPhotoSuccess : (AnkoAsyncContext<SurfaceCheckDetailActivity>) -> Unit {

    var verify: VerifyPhotoWorker
    var ctx: AnkoAsyncContext<AnkoAsyncContext<SurfaceCheckDetailActivity>>

    constructor(verify: VerifyPhotoWorker, ctx: AnkoAsyncContext<AnkoAsyncContext<SurfaceCheckDetailActivity>>) : super() {
        this.verify = verify
        this.ctx = ctx
    }

    override fun invoke(it: AnkoAsyncContext<SurfaceCheckDetailActivity>) {
        verify.start.worker.listener.activity.toast("照片验证入库成功")
        verify.start.worker.listener.activity.progressDialog!!.setMessage("正在提交外检数据...")
        // The nested ctx is reused, and the activity for the error handler and its dialog both
        // come from it.receiver.
        ctx.doAsync(SystemUtil.asyncError(it.receiver, it.receiver.progressDialog), FinalSubmitTask(verify.start.worker.listener.activity))
    }
}
