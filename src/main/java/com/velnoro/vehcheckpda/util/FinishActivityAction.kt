/*
 * Zero-argument callback that finishes the activity held by the end-detection result's task.
 */
package com.velnoro.vehcheckpda.util

class FinishActivityAction(private val outer: ReqEndDetectingOutResult)
    : () -> Unit {
    override fun invoke() {
        outer.task.activity.finish()
    }
}
