/*
 * Runs on an Anko background thread after a system-camera shot: it converts the capture time,
 * stamps it onto the image at realPath, then schedules the UI refresh.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import com.velnoro.vehcheckpda.util.BitmapUtil
import com.velnoro.vehcheckpda.util.DateUtil
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * 打开系统照相机拍照后启动的水印任务
 */
class WaterMarkTask(internal val activity: SurfaceCheckDetailActivity, private val nowTime:String, private val realPath:String) : (AnkoAsyncContext<SurfaceCheckDetailActivity>) -> Unit {

    /**
     * 在后台线程给照片加时间水印，完成后切回UI线程
     */
    override fun invoke(asyncContext: AnkoAsyncContext<SurfaceCheckDetailActivity>) {
        val str24Time = DateUtil.transFormatToDateStr(nowTime)
        BitmapUtil.waterMark(realPath, str24Time)
        // Anko drops this refresh if the activity has been garbage-collected.
        asyncContext.uiThread(ImageResultRefresh(this))
    }
}
