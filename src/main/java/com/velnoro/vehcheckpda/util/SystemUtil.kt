/*
 * Collects app-wide helpers: device identity and registration, first-run settings, storage
 * folders, file hashing and writing, and Anko dialogs. Most network entry points work the same
 * way: they may set and show the caller's ProgressDialog, then pass a task object to doAsync along
 * with a handler from asyncError. If the task throws, that handler dismisses the dialog and shows
 * the error on the UI thread. The application comes from MyApplication.instance() and settings
 * from PrefUtil. initData seeds keys such as weburl and sfLaneValue, which webServiceUrl and the
 * check-point dialog later read or overwrite.
 */
package com.velnoro.vehcheckpda.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.Process
import android.support.v4.content.FileProvider
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast
import com.velnoro.vehcheckpda.DialogActivity
import com.velnoro.vehcheckpda.MainActivity
import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.adapter.VehicleListAdapter
import com.velnoro.vehcheckpda.application.MyApplication
import com.velnoro.vehcheckpda.entity.CheckItem
import com.velnoro.vehcheckpda.entity.Lane
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.VehicleInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.scwang.smartrefresh.layout.api.RefreshLayout
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.net.URLDecoder
import java.security.MessageDigest
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.okButton
import org.jetbrains.anko.uiThread

object SystemUtil {
    /**
     * Rebuilds the expected registration string and compares it with what
     * RSAUtil.decryptRegisterNum returns. Any exception inside the try, including a failed
     * decrypt, yields false.
     */
    val isRegister: Boolean get() {
        // deviceId is read before the try block, so an exception thrown there propagates out of
        // isRegister instead of returning false.
        val deviceId = SystemUtil.deviceId
        // The suffix depends only on MyApplication.isCyzd; for example, device id "123" with
        // isCyzd true gives "123CYZD".
        val registerNum = "$deviceId${if (MyApplication.isCyzd) "CYZD" else "XHKZ"}"
        try {
            val registerCode = RSAUtil.decryptRegisterNum()
            if (registerCode == registerNum) {
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * The annotation only silences lint; the phone-state permission must still be granted at
     * runtime, or TelephonyManager.deviceId throws SecurityException.
     */
    @get:SuppressLint("HardwareIds", "MissingPermission")
    val deviceId: String get() {
        // The !! requires the application instance to exist already; the same holds everywhere
        // instance() is asserted below.
        val application = MyApplication.instance()!!

        val telephonyManager = application
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.deviceId
    }

    //创建文件夹
    fun initDir() {
        // Folders are created only while external storage is mounted; otherwise a toast is shown
        // and nothing is created.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {   //判断sd卡是否存在
            val textDir = File(Constants.textDir)  //创建数据文件夹
            if (!textDir.exists()) {
                // mkdirs also creates any missing parent folders, and its boolean result is
                // ignored.
                textDir.mkdirs()
            }
            val imageFileDir = File(Constants.imageDir)   //创建抓拍图片文件夹
            if (!imageFileDir.exists()) {
                imageFileDir.mkdirs()
            }
        } else {
            Toast.makeText(MyApplication.instance(), "sd卡不存在！", Toast.LENGTH_SHORT).show()
        }
    }

    fun getUri(path: String): Uri {
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val application = MyApplication.instance()!!
            uri = FileProvider.getUriForFile(application,
                    "com.velnoro.vehcheckpda.fileprovider"
                    , File(path))
        } else {
            uri = Uri.fromFile(File(path))
        }
        return uri
    }

    fun initData() {
        // Seeding runs only while weburl is missing or empty, so existing settings are kept. If
        // weburl alone is cleared, every key below is reset to its resource default together.
        if (PrefUtil.getString("weburl", "") == "") {
            val editor = PrefUtil.getSp().edit()
            editor.putString("weburl", MyApplication.instance()!!
                    .getString(R.string.weburl))
            editor.putString("measureUrl", MyApplication.instance()!!
                    .getString(R.string.measureUrl))
            editor.putString("ftpUrl", MyApplication.instance()!!
                    .getString(R.string.ftpUrl))
            editor.putString("ftpPort", MyApplication.instance()!!
                    .getString(R.string.ftpPort))
            editor.putString("username", MyApplication.instance()!!
                    .getString(R.string.username))
            editor.putString("password", MyApplication.instance()!!
                    .getString(R.string.password))
            editor.putString("jcxdh", MyApplication.instance()!!
                    .getString(R.string.jcxdh))
            editor.putString("publicKey", MyApplication.instance()!!
                    .getString(R.string.publicKey))
            // Both lane values start at "1"; sfLaneValue is later overwritten when a check point
            // is confirmed in initSpinner.
            editor.putString("sfLaneValue", "1")
            // One apply() commits all the puts on this editor and writes them to disk
            // asynchronously.
            editor.putString("rsLaneValue", "1").apply()
        }
    }

    //获取wifi IP
    val wifiIp: String get() {
        val application = MyApplication.instance()!!
        val wifiManager = application
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
        // 通过getConnectionInfo（）来得到当前wifi连接的相关信息
        val info = wifiManager.connectionInfo
        // ipAddress packs the four octets into an int with the first octet in the lowest byte, and
        // it is 0 when there is no connection.
        val i = info.ipAddress
        // 把得到的wifi IP进行处理！
        return intTransToIpString(i)
    }

    private fun intTransToIpString(i: Int): String =
            (i and 0xFF).toString() + "." +
                    (0xFF and (i shr 8)) + "." +
                    (0xFF and (i shr 16)) + "." +
                    (0xFF and (i shr 24))


    /**
     * Streams the file through the digest in 1024-byte chunks. BigInteger(1, …) treats the digest
     * as positive, and %032x pads it with leading zeros to 32 hex digits. Any failure returns "".
     */
    fun getFileMD5(file: File): String {   //计算文件的md5值,失败时返回空字符串
        var fis: FileInputStream? = null
        val buffer = ByteArray(1024)
        var len: Int
        return try {
            val digest = MessageDigest.getInstance("MD5")
            fis = FileInputStream(file)
            // also { len = it } stores the byte count and tests it for -1 (end of stream) in one
            // expression.
            while (fis.read(buffer).also { len = it } != -1) {
                digest.update(buffer, 0, len)
            }
            val bigInt = BigInteger(1, digest.digest())
            String.format("%032x", bigInt)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        } finally {
            // fis stays null if opening the file threw, so the safe call skips closing a stream
            // that never opened.
            fis?.close()
        }
    }

    //生成机器注册文件到data文件夹下
    fun generateRegisterFile(registerFileName: String, content: String) {
        var fileOutputStream: FileOutputStream? = null
        try {
            // The file goes directly into Constants.textDir and replaces any existing file of that
            // name, because the stream does not append. toByteArray encodes as UTF-8.
            val file = File("${Constants.textDir}/$registerFileName")
            fileOutputStream = FileOutputStream(file)
            val bytes = content.toByteArray()
            fileOutputStream.write(bytes)
            fileOutputStream.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Only IOException from the write is caught; an exception thrown by close() here
            // leaves the method.
            fileOutputStream?.close()
        }
    }

    //格式化日期
    fun getDate(year: Int, month: Int, date: Int): String =
            String.format("%d-%s-%s", year,
                    if (month < 9) {
                        "0" + (month + 1)
                    } else (month + 1).toString(),
                    if (date < 10) {
                        "0${date}"
                    } else date.toString())

    //以jylsh为value建立图片存放文件夹
    fun initImageDir(jylsh: String): File {
        // Returns an empty folder for this jylsh: it creates the folder if missing and deletes its
        // direct children. A child folder that still holds files survives, because File.delete
        // fails on non-empty folders.
        val destination = File("${Constants.imageDir}/$jylsh")
        if (!destination.exists()) {
            destination.mkdirs()
        }
        // listFiles() returns null when the path is not a readable directory; each call here lists
        // the folder again.
        if (destination.listFiles() != null && destination.listFiles()!!.isNotEmpty()) {
            for (f in destination.listFiles()!!) {
                f.delete()
            }
        }
        return destination
    }

    //删除抓拍图片文件夹
    fun deleteImageDir(imageDir: File) {
        // The final delete of imageDir succeeds only if every child was removed first.
        if (imageDir.listFiles() != null && imageDir.listFiles()!!.isNotEmpty()) {
            for (f in imageDir.listFiles()!!) {
                f.delete()
            }
        }
        imageDir.delete()
    }

    //删除StringBuilder字符串最后一个元素
    fun deleteSbLast(sb: StringBuilder) =
            if (sb.isNotEmpty()) sb.deleteCharAt(sb.length - 1).toString() else sb.toString()

    //解决url传输时的中文乱码问题，该函数采用'utf-8'格式进行解码
    internal fun urlDecode(str: String): String {
        // If the charset is rejected, the input comes back unchanged. URLDecoder also turns '+'
        // into a space, and a malformed %-sequence throws IllegalArgumentException, which is not
        // caught here.
        var decodedString = str
        try {
            decodedString = URLDecoder.decode(str, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return decodedString
    }

    //查询匹配当前检测车型的告示
    fun queryAnnouncement(activity: AppCompatActivity, clpp1: String?, clxh: String?,
                          progressDialog: ProgressDialog) {
        // This method neither sets a message nor shows the dialog; it only dismisses it through
        // the error handler.
        doAsync(asyncError(activity, progressDialog), QueryAnnouncementTask(clpp1, clxh, progressDialog, activity))
    }

    /**
     * 获取手机中已安装的所有非系统App的包名
     */
    val packagesNames: ArrayList<String> get() {
        // 用来存储系统中安装的应用
        val packages = ArrayList<String>()
        val application = MyApplication.instance()!!
        // 获取系统中安装的所有软件信息
        val installedPackages = application.packageManager.getInstalledPackages(0)
        // getInstalledPackages(0) requests no extra details. An installed system app that has been
        // updated still carries FLAG_SYSTEM, so it is excluded too.
        for (installedPackage in installedPackages) {
            // 非系统的应用
            if (installedPackage.applicationInfo.flags and
                    ApplicationInfo.FLAG_SYSTEM == 0) {
                packages.add(installedPackage.packageName)
            }
        }
        return packages
    }

    //获取车辆数据
    fun getCarData(list: ArrayList<VehicleInfo>, jyxm: String, refreshLayout: RefreshLayout//下拉刷新
                   , adapter: VehicleListAdapter, activity: AppCompatActivity) {
        // There is no progress dialog here; on error, finishRefresh(false) ends the
        // pull-to-refresh animation in its failed state.
        doAsync(asyncError(activity, null) { refreshLayout.finishRefresh(false) }, CarDataLoader(jyxm, list, refreshLayout, activity, adapter))
    }

    //根据条件查询车辆数据
    fun searchCarData(dlrq: String?, clsbdh: String, progressDialog: ProgressDialog, jyxm: String,
                      list: ArrayList<VehicleInfo>, drawer: DrawerLayout,
                      activity: AppCompatActivity,
                      adapter: VehicleListAdapter) {
        // The message is set before show() so the dialog opens with this text.
        progressDialog.setMessage("正在根据条件检索车辆数据...")
        progressDialog.show()
        doAsync(asyncError(activity, progressDialog), SearchCarDataTask(jyxm, dlrq, clsbdh, list, progressDialog, drawer, activity, adapter))
    }

    //获取检测点数据
    fun getCheckPointData(lane: Lane?, activity: AppCompatActivity, jyxm: String,
                          event: () -> Unit) {
        // A null lane only shows a toast. An unmatched jyxm does nothing. For each known jyxm,
        // only the value list is checked for blank; the matching name list is asserted non-null.
        when {
            lane == null -> Toast.makeText(activity,
                    "查验点数据获取失败,请检查...", Toast.LENGTH_LONG).show()
            else -> when (jyxm) {
                "C1" ->
                    if (lane.C1.isNullOrBlank()) {
                        Toast.makeText(activity,
                                "请先进行查验点配置", Toast.LENGTH_LONG).show()
                    } else {
                        // The name and value lists are split separately and matched by position;
                        // for example, names "A,B" with values "1,2" store "2" when B is chosen.
                        val data = lane.C1Name!!.split(",").toTypedArray()
                        val nums = lane.C1!!.split(",").toTypedArray()
                        initSpinner(data, nums, activity, event)
                    }
                "F1" -> if (lane.F1.isNullOrBlank()) {
                    Toast.makeText(activity,
                            "请先进行查验点配置", Toast.LENGTH_LONG).show()
                } else {
                    val data = lane.F1Name!!.split(",").toTypedArray()
                    val nums = lane.F1!!.split(",").toTypedArray()
                    initSpinner(data, nums, activity, event)
                }
                "R1" -> if (lane.R1.isNullOrBlank()) {
                    Toast.makeText(activity,
                            "请先进行查验点配置", Toast.LENGTH_LONG).show()
                } else {
                    val data = lane.R1Name!!.split(",").toTypedArray()
                    val nums = lane.R1!!.split(",").toTypedArray()
                    initSpinner(data, nums, activity, event)
                }
                "R2" -> if (lane.R2.isNullOrBlank()) {
                    Toast.makeText(activity,
                            "请先进行查验点配置", Toast.LENGTH_LONG).show()
                } else {
                    val data = lane.R2Name!!.split(",").toTypedArray()
                    val nums = lane.R2!!.split(",").toTypedArray()
                    initSpinner(data, nums, activity, event)
                }
                "DC" -> if (lane.DC.isNullOrBlank()) {
                    Toast.makeText(activity,
                            "请先进行查验点配置", Toast.LENGTH_LONG).show()
                } else {
                    val data = lane.DCName!!.split(",").toTypedArray()
                    val nums = lane.DC!!.split(",").toTypedArray()
                    initSpinner(data, nums, activity, event)
                }
            }
        }

    }

    @SuppressLint("InflateParams")
    private fun initSpinner(data: Array<String>, nums: Array<String>,
                            activity: AppCompatActivity, event: () -> Unit) {
        // The adapter and the inflated view use the application context; the dialog itself is
        // shown on the activity.
        val adapter = ArrayAdapter(MyApplication.instance(),
                R.layout.spinner_text_item, data)
        //设置下拉列表的显示格式
        adapter.setDropDownViewResource(R.layout.drop_down_item)
        //根据配置文件的参数，选择对应的检测点
        val dialog = LayoutInflater.from(MyApplication.instance())
                .inflate(R.layout.dialog_checkpoint, null)
        val spinner = dialog.findViewById<Spinner>(R.id.spinner)
        spinner.adapter = adapter
        //默认的id为0,因此如果当前查验点选项大于1个，就以上次选择的查验点作为默认选中项目。
        val id = PrefUtil.getInt("sfLaneId", 0)
        // The stored index is applied only when it is inside the current list. The same sfLaneId
        // is shared by every jyxm, so an index saved under one type may preselect a different
        // point under another.
        if (data.size > id) {
            spinner.setSelection(id)
        }
        // The dialog cannot be cancelled, so only the two buttons below close it.
        val di = activity.alert {
            title = "检测点选择"
            customView = dialog
            isCancelable = false
        }.show()
        //取消操作
        dialog.findViewById<Button>(R.id.cancel).setOnClickListener {
            di.dismiss()
        }
        //确定操作
        dialog.findViewById<Button>(R.id.confirm).setOnClickListener {
            // selectedItemPosition indexes nums directly, which relies on the value list being at
            // least as long as the name list.
            val position = spinner.selectedItemPosition
            //将选择后的参数保存
            val editor = PrefUtil.getSp().edit()
            // Saving both the value and its index lets the next call preselect the same entry.
            editor.putString("sfLaneValue", nums[position])
            editor.putInt("sfLaneId", position).apply()
            // event runs only after confirm, once the dialog is gone; cancel closes the dialog
            // without calling it.
            di.dismiss()
            //加载事件
            event()
        }
    }

    /**
     * For example, code 0 with msg "ok" becomes "[0]:ok".
     */
    fun message(data: MsgData<*>): String {
        return "[${data.code}]:${data.msg}"
    }

    //对话提示框
    fun alert(activity: AppCompatActivity, data: MsgData<*>,
              canCancel: Boolean = true, positiveEvent: () -> Unit = {}) {
        // positiveEvent runs only from the OK button; closing through back or outside (allowed
        // when canCancel is true) skips it.
        activity.alert {
            title = "消息"
            message = SystemUtil.message(data)
            okButton { positiveEvent() }
            isCancelable = canCancel
        }.show()
    }

    //后台任务抛出异常时: 回到主线程关闭进度框, 收尾(如结束刷新), 并提示异常信息
    fun asyncError(activity: Activity, progressDialog: ProgressDialog?, finish: () -> Unit = {}): (Throwable) -> Unit = { e ->
        e.printStackTrace()
        activity.runOnUiThread {
            // The dismiss and the finish callback run before the alert, on the UI thread, because
            // the handler may be called from the background thread.
            progressDialog?.dismiss()
            finish()
            activity.alert {
                title = "提示"
                // Exceptions without a message fall back to toString(), which gives at least the
                // class name.
                message = e.message ?: e.toString()
                positiveButton("确定") {}
            }.show()
        }
    }

    //开始抓拍
    fun startSnap(activity: AppCompatActivity, jylsh: String, jyxm: String,
                    type: String, progressDialog: ProgressDialog, event: () -> Unit) {
        // Same flow as searchCarData: set the message, show the dialog, then run the task; on
        // failure the error handler dismisses the dialog.
        progressDialog.setMessage("正在抓拍中...")
        progressDialog.show()
        doAsync(asyncError(activity, progressDialog), StartSnapTask(jylsh, type, jyxm, progressDialog, event, activity))
    }

    //开始检查项目
    fun startCheck(activity: AppCompatActivity, progressDialog: ProgressDialog, xzveh: VehicleInfo
                   , jyxm: String, event: (List<CheckItem>) -> Unit) {
        // event receives the CheckItem list; what the task hands to it is up to StartCheckTask.
        progressDialog.setMessage("检验项目开始...")
        progressDialog.show()
        doAsync(asyncError(activity, progressDialog), StartCheckTask(xzveh, jyxm, progressDialog, activity, event))
    }

    //开始检查项目
    fun startProject(activity: AppCompatActivity, progressDialog: ProgressDialog,
                     xzveh: VehicleInfo
                     , jyxm: String, event: () -> Unit) {
        // Same setup as startCheck, but event takes no arguments.
        progressDialog.setMessage("检验项目开始...")
        progressDialog.show()
        doAsync(asyncError(activity, progressDialog), StartProjectTask(xzveh, jyxm, progressDialog, event, activity))
    }

    //获取底盘数据或外观检测数据初始化
    internal fun startGetInitData(activity: AppCompatActivity,
                                  progressDialog: ProgressDialog,
                                  xzveh: VehicleInfo
                                  , jyxm: String, event: (List<CheckItem>) -> Unit) {
        // No message is set and the dialog is not shown here; the error handler still dismisses
        // it.
        doAsync(asyncError(activity, progressDialog), GetInitDataTask(xzveh, jyxm, progressDialog, event, activity))
    }

    /**
     * Only the confirm button finishes the activity, and the dialog cannot be cancelled.
     */
    fun exitAlert(activity: AppCompatActivity, msg: String) {
        activity.alert {
            title = "消息"
            message = msg
            positiveButton("确定") { activity.finish() }
            negativeButton("取消") {}
            isCancelable = false
        }.show()
    }

    //请求结束离场
    fun reqEndDetectingOut(activity: AppCompatActivity, progressDialog: ProgressDialog,
                           xzveh: VehicleInfo, jyxm: String) {
        // Same pattern as startGetInitData: the dialog is not shown here, but it is dismissed on
        // failure.
        doAsync(asyncError(activity, progressDialog), ReqEndDetectingOutTask(xzveh, jyxm, progressDialog, activity))
    }

    //退出程序对话提醒
    fun backToKill(activity: AppCompatActivity) {
        activity.alert {
            title = "建议"
            message = "是否退出?"
            positiveButton("退出") {
                // Kills the app's own process at once, so no activity lifecycle callbacks run.
                Process.killProcess(Process.myPid())
            }
            negativeButton("最小化") {
                // ctx is the Anko dialog builder's context; launching the home screen moves the
                // app to the background without finishing it.
                ctx.startActivity(Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME))
            }
            isCancelable = false
        }.show()
    }

    //根據配置文件获取webservice网络服务地址
    val webServiceUrl: String get() =
                "https://${
                PrefUtil
                        .getString("weburl", "")
                }/vehcheckweb/services/InService"

    @SuppressLint("InflateParams", "SetTextI18n")
    fun systemAlert(code: Int, msg: String?, activity: MainActivity?) {
        val parentContext = MyApplication.instance()!!
        val activityManager = parentContext.getSystemService(Context
                .ACTIVITY_SERVICE) as ActivityManager
        // getRunningTasks(1) returns at most the front task; indexing [0] assumes the list is not
        // empty.
        val runningTasks = activityManager.getRunningTasks(1)
        val topActivity = runningTasks[0].topActivity
        val shortClassName = topActivity.shortClassName
        // Nothing is launched while DialogActivity is already in front, so repeated notices do not
        // stack dialogs.
        val isExist = shortClassName.contains("DialogActivity")
        if (!isExist) {
            when (code) {
                // OFFLINE passes msg through unchanged; ERROR prefixes it with the
                // connection-failure text. Any other code does nothing.
                MQTTConfig.OFFLINE -> {
                    //异常
                    val intent = Intent(MyApplication.instance(), DialogActivity::class.java)
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("type", code)
                    intent.putExtra("msg", msg)
                    parentContext.startActivity(intent)
                }
                MQTTConfig.ERROR -> {
                    //连接失败
                    val intent = Intent(MyApplication.instance(), DialogActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("type", code)
                    intent.putExtra("msg", "连接服务器失败：\n\n$msg")
                    parentContext.startActivity(intent)
                    // For ERROR, activity must be non-null; connect() is called right after the
                    // dialog is launched.
                    activity!!.connect()
                }
            }
        }
    }
}
