/*
 * Handles taps on the capture control for the image slot at currentImageId in the activity's
 * imageItemList. Slots whose systemcall is "1" get their photo from the inspection terminal
 * through the activity. All other slots launch the camera, which writes to a file named from the
 * date, jylsh and itemName. If the slot already has an imagePath, the user must confirm, and that
 * file is then deleted before the camera opens.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.content.Intent
import android.provider.MediaStore
import android.view.View

import com.velnoro.vehcheckpda.util.DateUtil
import com.velnoro.vehcheckpda.util.SystemUtil

import java.io.File

import org.jetbrains.anko.alert

class CaptureClickListener(private val activity: SurfaceCheckDetailActivity) : View.OnClickListener {


    override fun onClick(v: View) {
        // The null check comes first because casting a missing entry to String would throw.
        if (activity.imageItemList!![activity.currentImageId!!]["systemcall"] != null &&
                activity.imageItemList!![activity.currentImageId!!]["systemcall"] as String == "1") {    //是否要调用综检终端拍照

            // When iscallsystemok is "1", the click opens the exit dialog instead of requesting
            // another photo.
            if (activity.imageItemList!![activity.currentImageId!!]["iscallsystemok"] != null &&
                    activity.imageItemList!![activity.currentImageId!!]["iscallsystemok"] as String == "1") { //已经拿到正在拍照返回

                activity.showCallSystemPhotoExitDialog()
            } else {
                activity.doCallSystemGetPhoto(activity.imageItemList!![activity.currentImageId!!]["type"] as String) //去拿图片
            }

        } else {
            val imageName = activity.imageDir!!.path + "/" + DateUtil.getFormatDate() + '_' + activity.carData!!.jylsh + '_' + activity.imageItemList!![activity.currentImageId!!]["itemName"] as String + ".jpg"
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE) //启动图片捕获意图
            intent.putExtra("orientation", 0);//加入手柄为横向标记
            val imageUri = SystemUtil.getUri(imageName)

            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri) //加入Uri信息
            // initImagePath is stored before the overwrite prompt, so it changes even if the user
            // cancels.
            activity.imageItemList!![activity.currentImageId!!]["initImagePath"] = imageName
            if (activity.imageItemList!![activity.currentImageId!!]["imagePath"] == null) {
                activity.startActivityForResult(intent, activity.captureRequestCode)
            } else {
                activity.alert {
                    title = "提示"
                    message = "当前位置已存在照片，继续拍照将会覆盖!"
                    positiveButton("继续") {
                        // Removing imagePath after deleting the file leaves the slot without a
                        // photo path while the camera is open.
                        File(activity.imageItemList!![activity.currentImageId!!]["imagePath"]!!).delete()
                        activity.imageItemList!![activity.currentImageId!!].remove("imagePath")
                        activity.startActivityForResult(intent, activity.captureRequestCode)
                    }
                    negativeButton("取消") { }
                }.show()
            }
        }
    }
}
