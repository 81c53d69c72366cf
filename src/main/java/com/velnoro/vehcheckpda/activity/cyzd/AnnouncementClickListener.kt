/*
 * On click, asks the user to confirm an announcement query for the vehicle, showing its clxh and
 * clpp1 values. Confirming shows the activity's progress dialog and starts the query through
 * SystemUtil.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.view.View
import com.velnoro.vehcheckpda.util.SystemUtil
import org.jetbrains.anko.alert

/**
 * 公告查询监听
 */
class AnnouncementClickListener(private val activity: SurfaceCheckDetailActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.alert {
            setTitle("提示")
            setMessage("车辆型号:${activity.carData!!.clxh}" +
                    "\n车辆品牌:${activity.carData!!.clpp1}\n\n是否进行公告查询?\n")
            positiveButton("确定") {
                // carData and progressDialog must already be set, or the !! throws before the
                // query starts. The dialog is shown first and is then passed into the query.
                activity.progressDialog!!.setMessage("正在查询公告中...")
                activity.progressDialog!!.show()
                SystemUtil.queryAnnouncement(  //点击后查询公告信息
                        activity,
                        activity.carData!!.clpp1,
                        activity.carData!!.clxh,
                        activity.progressDialog!!
                )
            }
            // Cancel runs no query; the dialog just closes.
            negativeButton("取消") {}
        }.show()
    }
}
