/*
 * Ends a failed upload on the UI thread by dismissing the progress dialog and showing an alert
 * that UploadFailureDialog builds from e.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import org.jetbrains.anko.alert

class UploadFailureAction:(SurfaceCheckDetailActivity)->Unit {
    var worker: UploadWorker
    var e:Exception
    constructor(worker: UploadWorker,e:Exception) : super() {
        this.worker = worker
        this.e=e
    }

    override fun invoke(it: SurfaceCheckDetailActivity) {
        worker.listener.activity.progressDialog!!.dismiss()
        worker.listener.activity.alert(UploadFailureDialog(this)).show()
    }
}
