/*
 * Downloads an update package on a background thread while a non-cancelable progress dialog shows
 * bytes received. The file is saved as temp.apk under Constants.textDir, then the system is asked
 * to open it for install. UI work is posted back with uiThread. Any failure during the request or
 * the write dismisses the dialog and shows an alert with the URL and the error message, and both
 * streams are closed in finally whatever the outcome.
 */
package com.velnoro.vehcheckpda.util

import android.content.Intent
import android.support.v7.app.AppCompatActivity
import java.io.FileOutputStream
import java.io.InputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.progressDialog
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

object HttpUtil {

    fun download(activity: AppCompatActivity, url:String) {
        val downloadProgress = activity.progressDialog("正在下载最新版软件...", "版本更新") {
            setCancelable(false)
        }
        downloadProgress.show()

        doAsync {
            var outputStream: FileOutputStream? = null
            var inputStream: InputStream? = null
            try {
                // execute() blocks, which is why it runs inside doAsync. A null body throws
                // through !! and ends in the alert branch.
                val body = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body()!!
                inputStream = body.byteStream()
                // contentLength returns -1 when the server sends no length, and that value becomes
                // the dialog maximum.
                val size = body.contentLength().toInt()
                outputStream = FileOutputStream("${Constants.textDir}/temp.apk")

                downloadProgress.max = size

                val data = ByteArray(1024 * 10)
                while(true) {
                    val len = inputStream.read(data)
                    // Each read count is posted to the UI thread, because the dialog may only be
                    // changed there.
                    uiThread {
                        downloadProgress.progress = downloadProgress.progress + len
                    }
                    if (len == -1)
                        break
                    outputStream.write(data, 0, len)
                    outputStream.flush()
                }

                // Reached only after the loop hits end of stream. The view intent carries the URI
                // from SystemUtil.getUri plus read and write grant flags. If no activity can
                // start, a toast is shown instead of the alert.
                uiThread {
                    downloadProgress.dismiss()
                    try {
                        val intent = Intent()
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        intent.action = Intent.ACTION_VIEW
                        intent.setDataAndType(SystemUtil.getUri("${Constants.textDir}/temp.apk"), "application/vnd.android.package-archive")
                        activity.startActivity(intent)
                    } catch (e:Exception) {
                        activity.toast("无法打开下载软件...\n${e.message}")
                    }
                }
            } catch (e:Exception) {
                uiThread {
                    downloadProgress.dismiss()
                    activity.alert {
                        title = "更新失败"
                        message = "请检查下载地址\n[$url]是否正确!\n\n失败原因:\n${e.message}"
                        positiveButton("确定") { }
                    }.show()
                }
            } finally {
                outputStream?.close()
                inputStream?.close()
            }
        }
    }
}
