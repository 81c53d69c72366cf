/*
 * Ends a failed photo verification on the UI thread by dismissing the progress dialog and showing
 * an alert that VerifyPhotoFailureDialog builds from data, the reply of verifyPhotoMd5FromServer.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import com.velnoro.vehcheckpda.entity.MsgData
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.alert

class VerifyPhotoFailure:(AnkoAsyncContext<SurfaceCheckDetailActivity>)->Unit {
    private var verify: VerifyPhotoWorker
   var data:MsgData<*>
    constructor(verify: VerifyPhotoWorker, data:MsgData<*>):super(){
        this.verify=verify
        this.data=data
    }

    override fun invoke(it: AnkoAsyncContext<SurfaceCheckDetailActivity>) {
        verify.start.worker.listener.activity.progressDialog!!.dismiss()
        verify.start.worker.listener.activity.alert(VerifyPhotoFailureDialog(this)).show()
    }
}
