/*
 * Opens FTP sessions from stored preference settings, walks or builds a remote directory path,
 * streams a local file up, and closes the session. Callers connect first, pass the returned client
 * to createDir and uploadPic, then hand it to release. Failures surface as RuntimeException with a
 * message meant for display.
 */
package com.velnoro.vehcheckpda.util

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import org.apache.commons.net.ftp.FTPClient

object FtpUtil {

    /**
     * 连接到服务器
     * @return  返回 FTPClient
     */
    fun connect():FTPClient {
        val ftp = FTPClient()
        // The port is parsed from a stored string. If the setting is missing, it comes back as ""
        // and parseInt throws NumberFormatException before any login.
        ftp.connect(PrefUtil.getString("ftpUrl", ""), Integer.parseInt(PrefUtil.getString("ftpPort", "")))
        if (!ftp.login(PrefUtil.getString("username", ""), PrefUtil.getString("password", ""))) {
            ftp.disconnect()
            throw RuntimeException("FTP用户名或密码错误!")
        }
        // Passive mode and binary type are set after login and before any transfer, so file bytes
        // go over without line-ending conversion.
        ftp.enterLocalPassiveMode()
        ftp.setFileType(FTPClient.BINARY_FILE_TYPE)

        return ftp
    }

    /**
     * 创建文件夹
     * @param ftp   FTPClient对象
     * @param dir   文件夹访问路径
     */
    fun createDir(ftp:FTPClient, dir:String) {
        // Each segment is handled relative to the current working directory: list it, create the
        // segment if absent, then change into it. For example, "a/b" creates or enters a, then
        // a/b.
        dir.split("/").forEach {
            val temp = arrayListOf<String>()
            val ftpFiles = ftp.listFiles()
            ftpFiles.forEach {
                temp.add(it.name)
            }
            if(!(temp.contains(it)) && !ftp.makeDirectory(it))
                throw RuntimeException("创建目录${it}失败")
            if(!ftp.changeWorkingDirectory(it))
                throw RuntimeException("切换目录${it}失败")
        }
    }

    /**
     * 上传照片
     * @param ftp   FTPClient对象
     * @param dir   文件夹访问路径
     * @param file  文件
     * @param fileName  文件名
     */
    fun uploadPic(ftp:FTPClient, dir:String, file:File, fileName:String) {
        // The remote path is rooted at "/$dir" and named after the local file's own name. fileName
        // only appears in error messages.
        val os = ftp.storeFileStream("/$dir/${file.name}")
                ?: throw RuntimeException("上传照片:${fileName}失败,请检查")
        val random = RandomAccessFile(file, "rw")
        val buffer = ByteArray(1024 * 10)
        var len:Int = 0
        try {
            while (true) {
                len = random.read(buffer)
                if(len == -1) {
                    break
                }
                os.write(buffer, 0, len)
                os.flush()
            }
        } finally {
            random.close()
            os.close()
        }
        // Must run after the data stream is closed, to read the server's final reply. A false
        // result means the transfer was not accepted.
        val complete = ftp.completePendingCommand()
        if (!complete)
            throw RuntimeException("上传照片:${fileName}失败,请检查")
    }

    /**
     * 注销，关闭，并断开连接; 未连接(或已释放)的客户端不做处理
     */
    fun release(ftp:FTPClient?) {
        // Null or disconnected clients are skipped. A logout error is only printed, and disconnect
        // still runs in finally.
        if (ftp == null || !ftp.isConnected) return
        try {
            ftp.logout()
        } catch (e:IOException) {
            e.printStackTrace()
        } finally {
            try { ftp.disconnect() } catch (e:IOException) { e.printStackTrace() }
        }
    }
}
