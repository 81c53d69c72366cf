/*
 * Lets the user photograph selected entries from a vehicle record, stamp each capture with a
 * server-aligned time, upload the captured images over FTP and report their file names to a web
 * service. onCreate reads the record and two clock values from the launching intent, and initGui
 * builds one map per photo entry. The list, the button handlers and onActivityResult all share
 * those maps and currentImageId, so a row must be picked before capturing or viewing. On submit,
 * the FTP upload runs in the background and is followed by finalSubmit; exitAlert deletes the
 * local image folder when the screen closes.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.widget.Button
import android.widget.Toast
import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.adapter.CheckImageListAdapter
import com.velnoro.vehcheckpda.base.BaseActivity
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.VehicleInfo
import com.velnoro.vehcheckpda.util.BitmapUtil
import com.velnoro.vehcheckpda.util.DateUtil
import com.velnoro.vehcheckpda.util.FtpUtil
import com.velnoro.vehcheckpda.util.PrefUtil
import com.velnoro.vehcheckpda.util.SystemUtil
import com.velnoro.vehcheckpda.util.WebServiceUtil
import com.google.gson.Gson
import java.io.File
import org.apache.commons.net.ftp.FTPClient
import kotlinx.android.synthetic.main.activity_cybp_detail.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.textColor
import org.jetbrains.anko.uiThread

class CybpDetailActivity : BaseActivity() {

    /**
     * A single dialog, reused by capture processing and submit, shown and dismissed around each
     * background task.
     */
    var progressDialog: ProgressDialog? = null
    private var colorBlue: Int? = null

    //图片列表
    var imageItemList: ArrayList<HashMap<String, String>>? = null
    /**
     * Each map holds itemName and itemValue from the record, the pending capture target
     * initImagePath, and imagePath once a capture has been accepted.
     */
    var imageItemListAdapter: CheckImageListAdapter? = null

    //图片存放目录
    var imageDir: File? = null

    //当前选中的图片的下标
    var currentImageId: Int? = null

    //车辆信息
    var carData: VehicleInfo? = null

    //服务器时间与本机时间差
    private var serverTime: Long? = null
    /**
     * Paired with serverTime: onActivityResult subtracts this from SystemClock.elapsedRealtime()
     * to advance serverTime to the capture moment.
     */
    private var serverPdaTime: Long? = null

    //拍照请求码
    val captureRequestCode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cybp_detail)

        colorBlue = resources.getColor(R.color.blue)

        // All three values come from the Bundle stored under "data"; a missing bundle or carData
        // fails here.
        carData = intent.getBundleExtra("data").getParcelable("carData")
        serverTime = intent.getBundleExtra("data").getLong("serverTime")
        serverPdaTime = intent.getBundleExtra("data").getLong("serverPdaTime")

        // initGui runs before imageDir is set, which works only because imageDir is read inside
        // click handlers, never during setup.
        initGui()

        //初始化存放外检照片的文件夹
        imageDir = SystemUtil.initImageDir(carData!!.jylsh!!)
    }

    private fun initGui() {
        // The dialog is created and hidden at once so that later steps only need to change its
        // message and show it.
        progressDialog = indeterminateProgressDialog(""){setCancelable(false)}
        progressDialog!!.dismiss()

        //初始化图片列表
        imageItemList = arrayListOf()

        // Entries are paired by index: wgjyzp split on commas gives the names, wgjyzpmc split on
        // "/" gives the values, and the loop count comes from the second list.
        var cnnameList = carData!!.wgjyzp!!.split(",")
        val imageNameList = carData!!.wgjyzpmc!!.split("/")
        val size = imageNameList.size

        for (i in 0..(size - 1)) {
            //构造图片列表
            val map = hashMapOf<String, String>()
            map["itemName"] = cnnameList[i]
            map["itemValue"] = imageNameList[i]

            imageItemList!!.add(map)
        }

        imageItemListAdapter = CheckImageListAdapter(imageItemList!!)

        cybpItemList.adapter = imageItemListAdapter

        //点击更换待采图片
        cybpItemList.setOnItemClickListener { _, _, i, _ ->
            findViewById<Button>(R.id.cybpPhotoGet).isEnabled = true
            findViewById<Button>(R.id.cybpPhotoCheck).isEnabled = true

            var button: Button = findViewById(R.id.cybpPhotoGet)
            button.textColor = colorBlue!!
            button = findViewById(R.id.cybpPhotoCheck)
            button.textColor = colorBlue!!

            currentImageId = i
        }

        //拍照
        cybpPhotoGet.setOnClickListener {
            // This name uses the device date only as a temporary target, because onActivityResult
            // renames the file to a server-aligned time.
            val imagePath = "${imageDir!!.path}/${DateUtil.getFormatDate()}_${carData!!.jylsh}_${imageItemList!![currentImageId!!]["itemName"]}.jpg"
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra("orientation", 0)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, SystemUtil.getUri(imagePath))
            // Records the target before the camera starts, since onActivityResult reads it back
            // from the same map.
            imageItemList!![currentImageId!!]["initImagePath"] = imagePath

            if (imageItemList!![currentImageId!!]["imagePath"] == null) {
                startActivityForResult(intent, captureRequestCode)
            } else {
                alert {
                    title = "提示"
                    message = "当前位置已存在照片，继续拍照将会覆盖!"
                    // Confirming removes imagePath before relaunching, so a cancelled retake
                    // leaves the entry with no photo.
                    positiveButton("继续") {
                        File(imageItemList!![currentImageId!!]["imagePath"]!!).delete()
                        imageItemList!![currentImageId!!].remove("imagePath")
                        startActivityForResult(intent, captureRequestCode)
                    }
                    negativeButton("取消") {  }
                }.show()
            }
        }

        //查看照片
        cybpPhotoCheck.setOnClickListener {
            if (imageItemList!![currentImageId!!]["imagePath"] == null) {
                Toast.makeText(this, "当前位置无照片!", Toast.LENGTH_LONG).show()
            } else {
                startActivity(Intent().apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    action = Intent.ACTION_VIEW
                    setDataAndType(SystemUtil.getUri(imageItemList!![currentImageId!!]["imagePath"]!!), "image/*")
                })
            }
        }

        //提交
        cybpPhotoSubmit.setOnClickListener {
            if (atLeastCapOneImage()) {
                progressDialog!!.setMessage("照片上传中,请稍后...")
                progressDialog!!.show()

                doAsync {

                var ftpClient: FTPClient? = null
                try {
                    if (!carData!!.wjzpwz!!.startsWith("ftp://${PrefUtil.getString("ftpUrl", "")}/"))
                        throw RuntimeException("外检照片FTP地址有误,请检查!")

                    ftpClient = FtpUtil.connect()
                    val ftpPath = carData!!.wjzpwz!!.replace("ftp://${PrefUtil.getString("ftpUrl", "")}/", "")
                    FtpUtil.createDir(ftpClient, ftpPath)
                    var fileName = StringBuilder()
                    for (map in imageItemList!!) {
                        // Only entries with an accepted capture are uploaded, each stored remotely
                        // under its itemValue, while the local file names are joined with commas
                        // for finalSubmit.
                        if (map["imagePath"] != null) {
                            uiThread {
                                progressDialog!!.setMessage("上传[${map["itemValue"]}]中...")
                            }

                            val imageFile = File(map["imagePath"])

                            fileName.append(imageFile.name).append(",")

                            FtpUtil.uploadPic(ftpClient, ftpPath, imageFile, map["itemValue"]!!)
                        }
                    }
                    val fileNameStr = SystemUtil.deleteSbLast(fileName)
                    // The FTP client is released before the web-service call, which runs in a
                    // second background task started from the UI thread after the message changes.
                    FtpUtil.release(ftpClient)
                    uiThread {
                        progressDialog!!.setMessage("正在向服务器写查验补拍数据...")
                        doAsync(SystemUtil.asyncError(this@CybpDetailActivity, progressDialog)) {
                            val msgData = finalSubmit(fileNameStr)

                            uiThread {
                                progressDialog!!.dismiss()
                                // A code above zero counts as success, and only then does the
                                // screen offer to close.
                                if (msgData.code!! > 0) {
                                    exitAlert("查验补拍数据提交成功", true)
                                } else {
                                    alert {
                                        title = "提示"
                                        message = "查验补拍数据提交失败:\n[${msgData.code}]:${msgData.msg}"
                                        positiveButton("确定") {  }
                                    }.show()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    FtpUtil.release(ftpClient)
                    uiThread {
                        progressDialog!!.dismiss()
                        alert {
                            title = "提示"
                            // Falls back to the full stack trace when the exception has no
                            // message.
                            message = (e.message ?: Log.getStackTraceString(e))
                            positiveButton("确定") {}
                        }.show()
                    }
                }
                }
            }
        }
    }

    /**
     * Wraps {jylsh, bpzp} as JSON under the single parameter "json", calls
     * reqWriteReshootPhotosNew and parses the reply into MsgData.
     */
    fun finalSubmit(fileNameStr: String): MsgData<Any> {
        val gson = Gson()
        var uploadData = hashMapOf<String, String>()
        uploadData["jylsh"] = carData!!.jylsh!!
        uploadData["bpzp"] = fileNameStr
        val pm = linkedMapOf("json" to gson.toJson(uploadData))
        return gson.fromJson<MsgData<Any>>(
                WebServiceUtil.getFromVehCheckService("reqWriteReshootPhotosNew", pm),
                MsgData::class.java
        )

    }

    /**
     * Returns true when at least one entry has imagePath. Otherwise it shows the full wgjyzpmc
     * list as the choices and returns false, so submit does nothing.
     */
    fun atLeastCapOneImage(): Boolean {
        var capped = arrayListOf<String?>()
        for (map in imageItemList!!) {
            if (map["imagePath"] != null)
                capped.add(map["itemValue"])
        }

        if (capped.size == 0)
            alert {
                title = "提示"
                message = "请至少拍摄以下照片中的一张:\n${carData!!.wgjyzpmc!!.split("/")}"
                positiveButton("确定") {  }
            }.show()

        return capped.size != 0
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == captureRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val initImagePathStr = imageItemList!![currentImageId!!]["initImagePath"]
                val imageFile = File(initImagePathStr)
                // Capture time is serverTime plus the elapsedRealtime advance since serverPdaTime;
                // for example, 1,000,000 + 65,000 − 5,000 = 1,060,000 ms.
                val photoTimeStr = DateUtil.transTimeToString(serverTime!! + SystemClock.elapsedRealtime() - serverPdaTime!!)
                if (imageFile.exists()) {
                    val newImagePathStr = "${imageDir!!.path}/${photoTimeStr}_${carData!!.jylsh}_${imageItemList!![currentImageId!!]["itemName"]}.jpg"
                    // imagePath is set to the renamed path before the rename and watermark run, so
                    // the list already counts this entry as captured.
                    imageItemList!![currentImageId!!]["imagePath"] = newImagePathStr
                    imageFile.renameTo(File(newImagePathStr))
                    progressDialog!!.setMessage("图像处理中...")
                    progressDialog!!.show()
                    // Watermarking with the formatted capture time runs off the UI thread, and the
                    // list refreshes only when it finishes.
                    doAsync {
                        val formatDateStr = DateUtil.transFormatToDateStr(photoTimeStr)
                        BitmapUtil.waterMark(newImagePathStr, formatDateStr)
                        uiThread {
                            imageItemListAdapter!!.notifyDataSetChanged()
                            progressDialog!!.dismiss()
                        }
                    }
                } else {
                    // If the camera returned OK but wrote no file, the entry is cleared, just as
                    // on cancel.
                    imageItemList!![currentImageId!!].remove("imagePath")
                    imageItemListAdapter!!.notifyDataSetChanged()
                }
            } else {
                imageItemList!![currentImageId!!].remove("imagePath")
                imageItemListAdapter!!.notifyDataSetChanged()
            }

        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Every key returns true, so all key presses are consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            exitAlert("查验补拍数据尚未提交，确认退出吗？")
        return true
    }

    fun exitAlert(msg: String, allOk: Boolean = false) {
        alert {
            title = "提示"
            message = msg
            // After a successful submit there is no cancel button, and a cancelled dialog shows
            // itself again, so leaving requires confirming. Confirming deletes the local image
            // folder.
            if (!allOk)
                negativeButton("取消") {  }
            else
                onCancelled {
                    show()
                }
            positiveButton("确认") {
                SystemUtil.deleteImageDir(imageDir!!)
                this@CybpDetailActivity.finish()
            }
        }.show()
    }
}
