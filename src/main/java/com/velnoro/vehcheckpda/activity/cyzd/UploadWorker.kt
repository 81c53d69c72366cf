/*
 * Uploads the inspection photos over FTP on a background thread, then on the UI thread either
 * starts server verification or reports the failure. Any exception ends in UploadFailureAction,
 * including a wrong FTP address or a missing itemValue.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import com.velnoro.vehcheckpda.util.FtpUtil
import com.velnoro.vehcheckpda.util.PrefUtil
import com.velnoro.vehcheckpda.util.SystemUtil
import java.io.File
import org.apache.commons.net.ftp.FTPClient
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class UploadWorker : (AnkoAsyncContext<SurfaceCheckDetailActivity>) -> Unit {
    var listener: UploadClickListener

    constructor(listener: UploadClickListener) : super() {
        this.listener = listener
    }

    override fun invoke(ctx: AnkoAsyncContext<SurfaceCheckDetailActivity>) {
        var client: FTPClient? = null
        try {
            if (!listener.activity.carData!!.wjzpwz!!.startsWith("ftp://" + PrefUtil.getString("ftpUrl", "") + "/")) {
                throw RuntimeException("外检照片FTP地址有误,请检查!")
            }
            client = FtpUtil.connect()
            val destPath = listener.activity.carData!!.wjzpwz!!.replace("ftp://" + PrefUtil.getString("ftpUrl", "") + "/", "")
            FtpUtil.createDir(client, destPath)
            listener.activity.imageItemList!!.forEach {
                ctx.uiThread(ProgressMessageUpdate(it))
                // Items with a systemcall entry still get a progress message but are neither
                // hashed nor uploaded.
                if (it["systemcall"] == null) {
                    val file = File(it["imagePath"] as String)
                    // The map is keyed by file name, so two images with the same name keep only
                    // the later hash.
                    listener.activity.imageItemMd5Map!!.put(file.name, SystemUtil.getFileMD5(file))
                    FtpUtil.uploadPic(client, destPath, file, it["itemValue"]!!)
                }
            }
            // On success the client is released here; after an exception the catch releases it.
            FtpUtil.release(client)
            ctx.uiThread(VerifyPhotoStart(this, ctx))
        } catch(e: Exception) {
            FtpUtil.release(client)
            ctx.uiThread(UploadFailureAction(this, e))
        }

    }


}
