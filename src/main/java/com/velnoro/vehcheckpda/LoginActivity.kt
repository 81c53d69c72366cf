/*
 * Runs the login screen. On start it checks the installed packages and whether the device is
 * registered, then loads the staff list into a spinner and logs in the selected staff member
 * against the web service. Each network call runs in doAsync with SystemUtil.asyncError and shares
 * one progressDialog, and results are applied inside uiThread. Spinner positions match staffList
 * indices, which lets login look up the chosen Staff. The drawer offers system settings behind an
 * unlock code, the device serial, re-registration and a version check.
 */
package com.velnoro.vehcheckpda

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import com.velnoro.vehcheckpda.application.MyApplication
import com.velnoro.vehcheckpda.base.CommonActivity
import com.velnoro.vehcheckpda.entity.FrmCheckMobile
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.Staff
import com.velnoro.vehcheckpda.util.HttpUtil
import com.velnoro.vehcheckpda.util.PrefUtil
import com.velnoro.vehcheckpda.util.SystemUtil
import com.velnoro.vehcheckpda.util.WebServiceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

class LoginActivity : CommonActivity() {
    /**
     * Created once in onCreate before init runs and reused by every request, so the !! accesses
     * depend on that order.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Holds entries at the same indices as the spinner, because login reads the entry at the
     * spinner's selected position.
     */
    var staffList: List<Staff> = emptyList()
    private var userItem: Array<String>? = null
    private var spinnerAdapter: ArrayAdapter<String>? = null
    /**
     * Keyed by idNum and filled only after the staff list loads; if it is still null or has no
     * key, the stored rylb preference is null.
     */
    var rylbMap: Map<String, String>? = null
    val gson = Gson()

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Built and dismissed at once so a hidden, non-cancellable dialog is ready for later
        // requests; the back key cannot close it during a request.
        progressDialog = indeterminateProgressDialog("") {
            setCancelable(false)
        }.apply { dismiss() }
        val loginTitle = findViewById<TextView>(R.id.loginTitle)
        loginTitle.text = MyApplication.appName

        // versionName is only displayed here, while the update check compares versionCode.
        val code = packageManager.getPackageInfo(packageName, 0).versionName

        val version = findViewById<TextView>(R.id.version_code)
        version.text = "版本号：" + code + "\n" + "Powered By Example Co."
        // 设置 左侧滑动设置侧滑栏
        val drawerLayout = findViewById<DrawerLayout>(R.id.login_drawer_layout)
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

        init()
    }

    /**
     * 初始化旋转框和按钮
     */
    private fun init() {
        SystemUtil.initData()
        // If that package is present, both confirming and cancelling the alert kill the process,
        // and the return skips all setup.
        if (SystemUtil.packagesNames.contains("com.yhsnew")) {
            alert("您的PDA中已安装了低版本的软件，请先卸载后再试!") {
                positiveButton("确定") {
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
                onCancelled {
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
            }.show()
            return
        }
        // An unregistered device goes to RegisterActivity and this screen finishes, so no staff
        // data is requested.
        if (!SystemUtil.isRegister) {
            startActivity(Intent(this@LoginActivity, RegisterActivity::class.java))
            finish()
            return
        }
        SystemUtil.initDir()
        // This call only starts a background request, so initSpinner below first runs with the
        // current staffList (empty on first start, giving one blank entry); the request calls
        // initSpinner again once data arrives.
        getStaffListData()
        initSpinner()
        initButton()
    }

    /**
     * 初始化查验员下拉列表
     */
    fun initSpinner() {
        // An empty list yields a single "" entry, which login rejects; a Staff with a null name
        // throws here because of !!.
        val userNames = if (staffList.isNotEmpty()) {
            Array(staffList.size) { "" }
                    .apply { (0 until size).forEach { this[it] = staffList[it].name!! } }
        } else {
            Array(1) { "" }
        }
        userItem = userNames
        spinnerAdapter = ArrayAdapter(this@LoginActivity, android.R.layout.simple_spinner_item, userItem)
        spinnerAdapter!!.setDropDownViewResource(R.layout.drop_down_item)
        val userSpinner = findViewById<Spinner>(R.id.userId)
        userSpinner.adapter = spinnerAdapter
        userSpinner.visibility = View.VISIBLE
    }

    /**
     * 初始化按钮
     */
    private fun initButton() {
        val buttonRefresh = findViewById<ImageButton>(R.id.refreshBtn)
        buttonRefresh.setOnClickListener { getStaffListData() }
        val button = findViewById<Button>(R.id.loginBtn)
        button.setOnClickListener { login() }
        val systemSetting = findViewById<Button>(R.id.xtsz)
        systemSetting.setOnClickListener {
            val drawerLayout = findViewById<DrawerLayout>(R.id.login_drawer_layout)
            drawerLayout.closeDrawer(GravityCompat.START)
            // 跳转到系统设置界面
            setSystemInfo()
        }
        val deviceNumber = findViewById<Button>(R.id.sbxlh)
        deviceNumber.setOnClickListener {
            val drawerLayout = findViewById<DrawerLayout>(R.id.login_drawer_layout)
            drawerLayout.closeDrawer(GravityCompat.START)
            alert {
                title = "设备序列号"
                // The serial is the device id followed by a suffix chosen by isCyzd.
                message = "${SystemUtil.deviceId}${if (MyApplication.isCyzd) "CYZD" else "XHKZ"}"
                positiveButton(android.R.string.yes) { it.dismiss() }
            }.show()
        }
        val deviceRegister = findViewById<Button>(R.id.sbzc)
        deviceRegister.setOnClickListener {
            startActivity(Intent(this@LoginActivity, RegisterActivity::class.java))
            finish()
        }
        val currentVersion = findViewById<Button>(R.id.bbgx)
        currentVersion.setOnClickListener {
            progressDialog!!.setMessage("查询版本是否有更新...")
            progressDialog!!.show()
            doAsync(SystemUtil.asyncError(this@LoginActivity, progressDialog)) {
                // The version query sends type "1" when isCyzd and "2" otherwise.
                val json = WebServiceUtil.getFromVehCheckService("queryPdaVersion", linkedMapOf("type" to if (MyApplication.isCyzd) "1" else "2"))
                val data = gson.fromJson<MsgData<FrmCheckMobile>>(json, object : TypeToken<MsgData<FrmCheckMobile>>() {}.type)
                uiThread {
                    progressDialog!!.dismiss()
                    when {
                        data.code!! > 0 -> {
                            // yybbh is parsed as an Int and compared with the installed
                            // versionCode. For example, 12 against 10 offers the update, while 10
                            // against 10 shows the up-to-date toast. A non-numeric value throws
                            // NumberFormatException.
                            val yybbh = data.data!!.yybbh!!.toInt()
                            val versionCode = packageManager.getPackageInfo(packageName, 0).versionCode
                            if (yybbh > versionCode) {
                                alert {
                                    title = "提示"
                                    message = "查询到有新版本软件,是否更新?"
                                    // Cancelling shows the dialog again, so the user has to pick a
                                    // button.
                                    onCancelled { this.show() }
                                    positiveButton("确定") {
                                        HttpUtil.download(this@LoginActivity, data.data!!.yyxzdz!!)
                                    }
                                    negativeButton("取消") { }
                                }.show()
                            } else {
                                toast("您的软件已是最新版本!")
                            }
                        }
                        else -> SystemUtil.alert(this@LoginActivity, data)
                    }
                }
            }
        }
    }

    /**
     * The menu key opens the drawer, and the event is still passed to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            val drawerLayout = findViewById<DrawerLayout>(R.id.login_drawer_layout)
            drawerLayout.openDrawer(GravityCompat.START)
        }
        return super.onKeyDown(keyCode, event)
    }

    @SuppressLint("InflateParams")
    fun setSystemInfo() {
        val inputView = LayoutInflater.from(this).inflate(R.layout.item_input, null)
        alert {
            title = "请输入解密锁"
            customView = inputView
            positiveButton("确定") {
                val pwd = inputView.findViewById<EditText>(R.id.pwd).text.toString()
                // The input is trimmed before comparison. A wrong code shows an alert whose
                // confirm button calls setSystemInfo again, so the prompt repeats until it is
                // cancelled.
                if ("YOUR_UNLOCK_CODE" == pwd.trim()) {
                    startActivity(Intent(this@LoginActivity, SystemSettingActivity::class.java))
                } else {
                    alert {
                        title = "提示"
                        message = "输入的解密锁不对"
                        positiveButton("确定") { this@LoginActivity.setSystemInfo() }
                    }.show()
                }
            }
            negativeButton("取消") { }
        }.show()
    }

    private fun login() {
        if (!SystemUtil.isRegister) {
            toast("设备尚未注册或注册失败!")
            return
        }
        // The "" check catches the placeholder entry that initSpinner adds when the list is empty.
        val userName = findViewById<Spinner>(R.id.userId).selectedItem.toString()
        if ("" == userName) {
            toast("请选择查验员！")
            return
        }
        // Destructures the Staff at the spinner position by component order: the first component
        // becomes xm and the second idNum.
        val (xm, idNum) = staffList[findViewById<Spinner>(R.id.userId).selectedItemPosition]
        progressDialog!!.setMessage("用户登录中，请稍后")
        progressDialog!!.show()
        doAsync(SystemUtil.asyncError(this, progressDialog)) {
            val map = linkedMapOf(
                    "idNum" to idNum,
                    "xm" to xm,
                    "pwd" to findViewById<EditText>(R.id.userPwd).text.toString()
            )
            // which is "cyzd" or "xhkz" depending on isCyzd, matching the suffix shown with the
            // device serial.
            if (MyApplication.isCyzd) {
                map["which"] = "cyzd"
            } else {
                map["which"] = "xhkz"
            }
            map["iemi"] = SystemUtil.deviceId
            map["ip"] = SystemUtil.wifiIp
            map["version"] = "new"

            val json = WebServiceUtil.getFromVehCheckService("verifyLogin", map)
            // Parsed with the raw MsgData class, so data is not typed as Staff; only code is read
            // below.
            val msgData = gson.fromJson<MsgData<Staff>>(json, MsgData::class.java)

            uiThread {
                progressDialog!!.dismiss()
                when (msgData.code) {
                    // Only code 1 counts as success. xm, idNum and the rylb looked up by idNum are
                    // saved to preferences before MainActivity opens and this screen finishes.
                    1 -> {
                        toast("登录成功!")
                        PrefUtil.getSp().edit()
                                .putString("wgjcjyy", xm)
                                .putString("wgjcjyysfzh", idNum)
                                .putString("rylb", rylbMap?.get(idNum))
                                .apply()
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    }
                    else -> toast("登陆失败[${SystemUtil.message(msgData)}")
                }
            }
        }
    }

    /**
     * 查询查验人员数据
     */
    private fun getStaffListData() {
        progressDialog!!.setMessage("查询数据中")
        progressDialog!!.show()
        doAsync(SystemUtil.asyncError(this, progressDialog)) {
            val type = object : TypeToken<MsgData<List<Staff>>>() {}.type
            // When not isCyzd, the request adds a jyxm parameter.
            val result = if (MyApplication.isCyzd)
                WebServiceUtil.getFromVehCheckService("reqOutCheckStaffList")
            else
                WebServiceUtil.getFromVehCheckService("reqOutCheckStaffList", linkedMapOf("jyxm" to "xx"))

            val data = gson.fromJson<MsgData<List<Staff>>>(result, type)

            uiThread {
                // Code 0 means no staff and leaves the old list in place; 1 loads the list; any
                // other code, including null, shows the server message.
                when (data.code) {
                    0 -> {
                        progressDialog!!.dismiss()
                        toast("暂无数据")
                    }
                    1 -> {
                        // Throws if the response has code 1 but no data.
                        staffList = data.data!!
                        initSpinner()
                        progressDialog!!.setMessage("查询人员类别中，请稍后...")
                        progressDialog!!.show()
                        // The category map is requested only after the staff list loads, and the
                        // dialog stays visible with a new message until that second request
                        // finishes.
                        doAsync(SystemUtil.asyncError(this@LoginActivity, progressDialog)) {
                            val mapType = object : TypeToken<MsgData<Map<String, String>>>() {}.type
                            val mapJson = WebServiceUtil.getFromVehCheckService("getRylbMap")
                            val mapData = gson.fromJson<MsgData<Map<String, String>>>(mapJson, mapType)

                            uiThread {
                                progressDialog!!.dismiss()
                                // A null code throws here, and any positive code replaces rylbMap.
                                if (mapData.code!! > 0) {
                                    rylbMap = mapData.data
                                } else {
                                    toast(SystemUtil.message(mapData))
                                }
                            }
                        }
                    }
                    else -> {
                        progressDialog!!.dismiss()
                        toast(SystemUtil.message(data))
                    }
                }
            }
        }
    }
}
