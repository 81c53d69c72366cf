/*
 * Allows the photo upload only after a minimum check duration and once all images are ready, then
 * shows the progress dialog and runs UploadWorker in the background.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.view.View
import com.velnoro.vehcheckpda.util.BusinessUtil
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast

class UploadClickListener : View.OnClickListener {
    var activity: SurfaceCheckDetailActivity

    constructor(activity: SurfaceCheckDetailActivity) : super() {
        this.activity = activity
    }

    override fun onClick(v: View?) {
        val checkTime: Long = BusinessUtil.getCheckTime(activity.carData!!.cllx, activity.carData!!.syxz, "F1")
        val realCheckTime: Long = System.currentTimeMillis() - activity.checkTime
        // With a 60000 ms minimum and 45500 ms elapsed, the toast reports 60 and 45 seconds,
        // because integer division truncates.
        if (realCheckTime < checkTime) {
            activity.toast("外观检验时间不能小于[" + checkTime / 1000 + "]秒,当前检验时间[" + realCheckTime / 1000 + "]秒")
            return
        }
        if (activity.imageIsAllReady()) {
            activity.progressDialog!!.setMessage("照片上传中,请稍后...")
            activity.progressDialog!!.show()
            activity.doAsync(null, UploadWorker(this))
        }

    }

}
