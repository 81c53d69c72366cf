/*
 * UI-thread handler for the end-detection reply. It closes the progress dialog, then shows the
 * server message, adding a FinishActivityAction callback only when the code is positive.
 */
package com.velnoro.vehcheckpda.util

import com.velnoro.vehcheckpda.entity.MsgData

class ReqEndDetectingOutResult(val task: ReqEndDetectingOutTask,
                               private val data: MsgData<*>
) : ((SystemUtil) -> Unit) {
    override fun invoke(args: SystemUtil) {
        task.progressDialog.dismiss()
        if (data.code!! > 0) {
            SystemUtil.alert(task.activity, data, false, FinishActivityAction(this))
        } else {
            task.progressDialog.dismiss()
            SystemUtil.alert(task.activity, data)
        }
    }
}
