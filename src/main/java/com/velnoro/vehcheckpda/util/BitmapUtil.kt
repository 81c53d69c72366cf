/*
 * Overwrites a photo file in place with a red capture-time caption, and decodes images from Base64
 * text. waterMark decodes the file, halving it if the file is over 2 MiB, and rotates it upright
 * using readPictureDegree. It then draws the photo onto a new ARGB bitmap and adds the caption,
 * sizing and placing the text by image width. Finally it rewrites the same file as a JPEG whose
 * quality falls as the width grows.
 */
package com.velnoro.vehcheckpda.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.media.ExifInterface
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.apache.commons.net.util.Base64

object BitmapUtil {

    /**
     * Maps the EXIF orientation to clockwise degrees. A missing tag defaults to 1 (normal) and
     * gives 0, and any other value, mirrored ones included, also gives 0.
     */
    private fun readPictureDegree(path: String): Int {
        val exif = ExifInterface(path)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    fun waterMark(imagePath: String, title: String) {
        val fileOptions = BitmapFactory.Options()
        val file = File(imagePath)
        // Files over 2,097,152 bytes decode at inSampleSize 2, which halves each side; e.g. a
        // 4000x3000 photo decodes as 2000x1500.
        if (file.length() > 2 * 1024 * 1024) {
            fileOptions.inSampleSize = 2
        }
        val fis = FileInputStream(file)
        // 压缩后的位图
        var photo: Bitmap = BitmapFactory.decodeFileDescriptor(fis.fd, null, fileOptions)
        fis.close()

        val localString = "拍摄时间:$title"
        val rotateDegree = BitmapUtil.readPictureDegree(imagePath)
        if (rotateDegree > 0) {
            val w = photo.width
            val h = photo.height
            val mtx = Matrix()
            mtx.postRotate(rotateDegree.toFloat())
            // A 90 or 270 degree turn swaps width and height, so w and h are read again below from
            // the rotated bitmap.
            photo = Bitmap.createBitmap(photo, 0, 0, w, h, mtx, true)
        }
        val w = photo.width
        val h = photo.height
        val icon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(icon)
        val photoPaint = Paint() // 建立画笔
        photoPaint.color = Color.RED
        photoPaint.typeface = Typeface.create("宋体", Typeface.NORMAL)
        // Text size by width: under 650 gives 20, 650 to 1299 gives 30, and 1300 or more gives 60.
        if (w < 1300) {
            if (w < 650) {
                photoPaint.textSize = 20f
            } else {
                photoPaint.textSize = 30f
            }
        } else {
            photoPaint.textSize = 60f
        } // 建立字体

        canvas.drawBitmap(photo, 0f, 0f, photoPaint)

        // The baseline y of 45 or 90 leaves room above the text for its 30 or 60 size, keeping the
        // caption inside the top-left corner.
        if (w < 1300) {
            canvas.drawText(localString, 0f, 45f, photoPaint) // 绘制上去字，第一个参数是绘制的内容，后面两个是字的x y坐标
        } else {
            canvas.drawText(localString, 0f, 90f, photoPaint) // 绘制上去字，第一个参数是绘制的内容，后面两个是字的x y坐标
        }

        canvas.save()
        canvas.restore()
        // 压缩图片
        val fos = FileOutputStream(file)
        // Quality by width: over 2400 gives 45, 1301 to 2400 gives 60, and 1300 or less gives 70.
        // A width of exactly 1300 therefore gets size 60 text but quality 70.
        if (w > 2400) {
            icon.compress(Bitmap.CompressFormat.JPEG, 45, fos)
        } else if (w > 1300) {
            icon.compress(Bitmap.CompressFormat.JPEG, 60, fos)
        } else {
            icon.compress(Bitmap.CompressFormat.JPEG, 70, fos)
        }
        fos.close()
    }

    /**
     * Returns new options with only inSampleSize set; e.g. 4 decodes at a quarter of each side.
     */
    fun getBitmapOption(inSampleSize: Int): BitmapFactory.Options {
        val options = BitmapFactory.Options()
        options.inSampleSize = inSampleSize
        return options
    }

    /**
     * base64转为bitmap
     *
     * @param base64Data
     * @return
     */
    fun base64ToBitmap(base64Data: String?): Bitmap? {
        // Null input returns null without decoding. decodeByteArray also returns null when the
        // bytes are not an image.
        return if (base64Data != null) {
            val bytes = Base64.decodeBase64(base64Data)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } else null
    }

}
