/*
 * Covers the path from SplashActivity through LoginActivity to MainActivity. This includes device
 * registration and code scanning, loading the inspector list and role map, what login sends and
 * saves, the drawer's serial, settings and re-register items, version checks with the download,
 * and the back key. loggingIn registers the device, starts the splash screen and waits until the
 * login screen holds the role map; most tests begin there. Requests are counted and inspected
 * through StandIn.calls, started screens through the application's shadow, and messages through
 * toasts and alerts. Failures come from an unreachable weburl, garbled replies or an installed old
 * package.
 */
package com.velnoro.vehcheckpda

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.KeyEvent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import com.velnoro.vehcheckpda.application.MyApplication
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.util.Constants
import com.velnoro.vehcheckpda.util.PrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.eclipse.paho.android.service.MqttService
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.StandIn
import java.io.File
import java.net.URL

/** Start, device registration, login, login drawer and back key. */
class SignInTest : AppTest() {

    /**
     * Number of calls to op so far. Tests compare counts taken before and after a step, because
     * the screen's own loading also makes these calls.
     */
    private fun calls(op: String) = StandIn.calls.count { it.key == op }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<android.view.View>(id).performClick()
        // Drains the main looper after the click, so the toast or started activity is ready for
        // the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun spinner(login: Activity) = login.findViewById<Spinner>(R.id.userId)

    /** Registered device: the launcher's login screen with inspectors and role map loaded. */
    private fun loggingIn(): LoginActivity {
        registered()
        val login = next(start(SplashActivity::class.java)) as LoginActivity
        // Waits for rylbMap as well as the spinner, because the role map comes from its own
        // getRylbMap request.
        waitFor("inspectors and roles") { login.rylbMap != null && !progressShowing() }
        return login
    }

    /**
     * dispatchKeyEvent returns whether the key was handled, which the scanner test asserts on.
     */
    private fun key(activity: Activity, code: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    /**
     * peek leaves the intent queued, so repeated checks inside waitFor see the same one.
     */
    private fun started(): Intent? = shadowOf(app).peekNextStartedActivity()

    @Test
    fun j1LauncherOpensLoginAndDialogBackRestartsThere() {
        val login = loggingIn()
        assertEquals(MyApplication.appName, login.findViewById<TextView>(R.id.loginTitle).text.toString())
        // A type 1 dialog showing 强制下线. Its back button finishes both the dialog and the login
        // screen and starts SplashActivity again.
        val dialog = start(DialogActivity::class.java, Intent(app, DialogActivity::class.java).putExtra("type", 1).putExtra("msg", "强制下线"))
        assertTrue(texts(dialog.window.decorView).contains("强制下线"))
        click(dialog, R.id.back)
        assertTrue(login.isFinishing && dialog.isFinishing)
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun j2ScanFillsCodeWritesFileAndRegisterStaysRefused() {
        val register = start(RegisterActivity::class.java)
        // The serial is the device id followed by CYZD. Before any code has been scanned, asking
        // for the code fails.
        val serial = "${DEVICE_ID}CYZD"
        assertEquals(serial, register.findViewById<TextView>(R.id.phoneId).text.toString())
        click(register, R.id.getRegisterNumBtn)
        assertEquals("获取注册码失败!", toast())

        click(register, R.id.qrcode_scanner)
        val scan = shadowOf(register).peekNextStartedActivityForResult()
        // The scan is started for a result with this request code. The SCAN_RESULT it returns is
        // written to a text file named after the serial.
        assertEquals(0xc0de, scan.requestCode)
        assertEquals(ScannerActivity::class.java.name, scan.intent.component!!.className)
        shadowOf(register).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "3F2A9C01"))
        assertEquals("注册信息获取成功,请点击注册按钮进行注册!", toast())
        assertEquals("3F2A9C01", File("${Constants.textDir}/$serial.txt").readText())

        register.findViewById<TextView>(R.id.registerNumber).text = ""
        // With the field cleared, getting the code reads it back from that file.
        click(register, R.id.getRegisterNumBtn)
        assertEquals("获取注册码成功!", toast())
        assertEquals("3F2A9C01", register.findViewById<TextView>(R.id.registerNumber).text.toString())

        click(register, R.id.registerBtn)
        // The code is refused, yet registerNum keeps what was entered, and the screen stays open.
        assertEquals("注册失败,请核对注册码是否有误!", toast())
        assertEquals("3F2A9C01", PrefUtil.getString("registerNum", ""))
        assertFalse(register.isFinishing)
    }

    @Test
    fun j2ScannerStartsCaptureAndIgnoresTorchKeys() {
        // The camera permission is granted so the scanner opens. Both volume keys are consumed
        // without finishing it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val register = start(RegisterActivity::class.java)
        click(register, R.id.qrcode_scanner)
        val scanner = next(register) as ScannerActivity
        assertTrue(texts(scanner.window.decorView).contains("请扫描二维码获取注册信息"))
        assertTrue(key(scanner, KeyEvent.KEYCODE_VOLUME_UP))
        assertTrue(key(scanner, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertFalse(scanner.isFinishing)
    }

    /** Rule: the licence check refuses an empty and a wrong code, and the launcher keeps landing on registration. */
    @Test
    fun registrationRefusesEmptyAndWrongCodes() {
        val register = start(RegisterActivity::class.java)
        for (code in listOf("", "00FF00FF00FF")) {
            register.findViewById<TextView>(R.id.registerNumber).text = code
            click(register, R.id.registerBtn)
            assertEquals("注册失败,请核对注册码是否有误!", toast())
            // Each refused code, the empty one included, is still stored; the default "-" would
            // come back if nothing had been stored.
            assertEquals(code, PrefUtil.getString("registerNum", "-"))
        }
        // Two screens after the splash, the launcher still lands on RegisterActivity.
        assertEquals(RegisterActivity::class.java, next(next(start(SplashActivity::class.java))).javaClass)
    }

    @Test
    fun j3LoginLoadsInspectorsRefreshesAndSavesTheInspector() {
        val login = loggingIn()
        assertEquals(listOf("张明", "李华", "王芳"), (0 until spinner(login).count).map { spinner(login).getItemAtPosition(it) })
        assertEquals("11,12", login.rylbMap!!["320102198502022345"])
        val (staff, roles) = calls("reqOutCheckStaffList") to calls("getRylbMap")
        click(login, R.id.refreshBtn)
        // Refresh makes exactly one more of each request and ends with the progress dialog closed.
        waitFor("reload") { calls("reqOutCheckStaffList") == staff + 1 && calls("getRylbMap") == roles + 1 && !progressShowing() }

        // Index 1 selects 李华, whose id number maps to 11,12 in the role map.
        spinner(login).setSelection(1)
        login.findViewById<EditText>(R.id.userPwd).setText("654321")
        click(login, R.id.loginBtn)
        waitFor("main screen") { started() != null }
        assertEquals(MainActivity::class.java.name, started()!!.component!!.className)
        assertEquals("登录成功!", toast())
        val sent = StandIn.calls.last { it.key == "verifyLogin" }.value
        // Login sends idNum, xm, pwd, which as "cyzd" and iemi as the device id.
        assertEquals(listOf("320102198502022345", "李华", "654321", "cyzd", DEVICE_ID), listOf("idNum", "xm", "pwd", "which", "iemi").map { sent[it] })
        val sp = app.getSharedPreferences("config", 0)
        // The inspector's name, id number and rylb are saved in the "config" preferences before
        // the login screen finishes.
        assertEquals(listOf("李华", "320102198502022345", "11,12"), listOf("wgjcjyy", "wgjcjyysfzh", "rylb").map { sp.getString(it, null) })
        assertTrue(login.isFinishing)
    }

    /** Rule: login failure branch (service code and message); a blank inspector when the list could not load. */
    @Test
    fun loginRefusesBlankInspectorAndWrongPassword() {
        registered()
        // Nothing answers on loopback port 1, so the staff list fails and the spinner holds a
        // single blank entry.
        PrefUtil.putString("weburl", "127.0.0.1:1")
        val login = start(LoginActivity::class.java)
        waitToast("[-9]:网络不可用")
        assertEquals(listOf(""), (0 until spinner(login).count).map { spinner(login).getItemAtPosition(it) })
        val before = calls("verifyLogin")
        click(login, R.id.loginBtn)
        // A blank inspector is refused on the device with a toast, and no verifyLogin call is
        // made.
        assertEquals("请选择查验员！", toast())

        // Back to the address the service answers on, so refresh loads the three inspectors.
        PrefUtil.putString("weburl", "127.0.0.1:18080")
        click(login, R.id.refreshBtn)
        waitFor("inspectors") { spinner(login).count == 3 && login.rylbMap != null && !progressShowing() }
        login.findViewById<EditText>(R.id.userPwd).setText("000000")
        click(login, R.id.loginBtn)
        waitToast("[0]:密码错误")
        // Password 000000 is answered with code 0 and 密码错误. The latest toast wraps that message
        // after 登陆失败[, and no screen is started.
        assertEquals("登陆失败[[0]:密码错误", toast())
        assertEquals(before + 1, calls("verifyLogin"))
        assertEquals(null, started())
        assertFalse(login.isFinishing)
    }

    /** Rule: a role map that could not load leaves no role, and the login still opens the main screen. */
    @Test
    fun loginWithoutRoleMapOpensMainWithNoRole() {
        registered()
        // getRylbMap answers with a MsgData of code 0 and 暂无人员类别, which shows as a toast and
        // leaves rylbMap null.
        garbled("getRylbMap", reply = MsgData<Any>(0, "暂无人员类别").toString())
        val login = next(start(SplashActivity::class.java)) as LoginActivity
        waitToast("[0]:暂无人员类别")
        assertEquals(null, login.rylbMap)
        login.findViewById<EditText>(R.id.userPwd).setText("123456")
        click(login, R.id.loginBtn)
        waitFor("main screen") { started() != null }
        assertEquals(MainActivity::class.java.name, started()!!.component!!.className)
        // Login still opens the main screen with password 123456, but no rylb is saved.
        assertEquals(null, app.getSharedPreferences("config", 0).getString("rylb", null))
    }

    @Test
    fun garbledInspectorListEndsTheWaitWithItsError() {
        registered()
        garbled("reqOutCheckStaffList")
        start(LoginActivity::class.java)
        click(waitAlert("BEGIN_OBJECT"))
        // Closing the parser's error alert leaves no progress dialog behind.
        assertFalse(progressShowing())
    }

    @Test
    fun j3OldPackageInstalledShowsUninstallAlert() {
        registered()
        // A package registered under OLD_PACKAGE_NAME makes the login screen show the uninstall
        // alert instead of loading.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = Constants.OLD_PACKAGE_NAME
            applicationInfo = ApplicationInfo().apply { packageName = Constants.OLD_PACKAGE_NAME }
        })
        val before = calls("reqOutCheckStaffList")
        start(LoginActivity::class.java)
        assertTrue(texts(alert()!!).startsWith("您的PDA中已安装了低版本的软件，请先卸载后再试!"))
        // Gives background work 300 ms: no staff list request is made and nothing is started.
        Thread.sleep(300)
        assertEquals(before, calls("reqOutCheckStaffList"))
        assertEquals(null, started())
    }

    @Test
    fun j4DrawerSerialSettingsAndRegisterAgain() {
        val login = loggingIn()
        val drawer = login.findViewById<DrawerLayout>(R.id.login_drawer_layout)
        key(login, KeyEvent.KEYCODE_MENU)
        // The drawer slides open over the next frames: let the clock run and draw them.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // Draws the window once into a small bitmap, running a frame of the drawer's opening
        // before the looper idles again.
        login.window.decorView.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))

        click(login, R.id.sbxlh)
        // sbxlh shows the same serial, the device id followed by CYZD.
        assertTrue(texts(alert()!!).contains("${DEVICE_ID}CYZD"))
        click(alert()!!)

        click(login, R.id.xtsz)
        // Types into the alert's pwd field and presses the positive button. A wrong code brings an
        // error alert, and the right one opens SystemSettingActivity.
        fun unlock(code: String) {
            val ask = waitAlert("请输入解密锁")
            ask.findViewById<EditText>(R.id.pwd).setText(code)
            click(ask)
        }
        unlock("WRONG")
        click(waitAlert("输入的解密锁不对"))
        unlock("YOUR_UNLOCK_CODE")
        val settings = next(login)
        assertEquals(SystemSettingActivity::class.java, settings.javaClass)
        assertEquals("127.0.0.1:18080", settings.findViewById<EditText>(R.id.fwdz).text.toString())
        val values = mapOf(R.id.fwdz to "10.0.0.5:8080", R.id.ftpdz to "10.0.0.6", R.id.ftpdk to "21",
                R.id.ftpuser to "u1", R.id.ftppw to "p1", R.id.jcx to "3", R.id.et_measure_address to "10.0.0.7:9000")
        settings.findViewById<CheckBox>(R.id.cb_is_measure_equipment_available).isChecked = true
        // Each value is typed with a space on both sides. The saved preferences equal the values
        // without those spaces, so saving trims them.
        values.forEach { (id, v) -> settings.findViewById<EditText>(id).setText(" $v ") }
        click(settings, R.id.systembaocun)
        assertTrue(settings.isFinishing)
        assertEquals(values.values.toList(), listOf("weburl", "ftpUrl", "ftpPort", "username", "password", "jcxdh", "measureUrl")
                .map { PrefUtil.getString(it, "") })
        // The checkbox is saved as isMeasureAvailable.
        assertTrue(PrefUtil.getBoolean("isMeasureAvailable", false))

        click(login, R.id.sbzc)
        // sbzc opens RegisterActivity and finishes the login screen.
        assertEquals(RegisterActivity::class.java, next(login).javaClass)
        assertTrue(login.isFinishing)
    }

    @Test
    fun j4NewerVersionDownloadsAndOpensInstaller() {
        val login = loggingIn()
        click(login, R.id.bbgx)
        click(waitAlert("查询到有新版本软件,是否更新?"))
        waitFor("installer", 30) { started()?.action == Intent.ACTION_VIEW }
        val view = started()!!
        // The cyzd build asks with type "1", and that answer offers a newer version.
        assertEquals("1", StandIn.calls.last { it.key == "queryPdaVersion" }.value["type"])
        assertEquals("content", view.data!!.scheme)
        // The installer gets a content URI under Constants.PROVIDER with the package-archive type.
        assertEquals(Constants.PROVIDER, view.data!!.authority)
        assertEquals("application/vnd.android.package-archive", view.type)
        // The same apk is fetched straight from the service, so its bytes can be compared with
        // temp.apk and with what the content URI serves.
        val served = URL("https://127.0.0.1:18080/download/vehcheckpda-cyzd-100.apk").readBytes()
        assertTrue(served.isNotEmpty())
        assertTrue(served.contentEquals(File("${Constants.textDir}/temp.apk").readBytes()))
        assertTrue(served.contentEquals(app.contentResolver.openInputStream(view.data!!)!!.readBytes()))
    }

    /** Rule: version compare — an equal build version is reported as newest, nothing downloads. */
    @Test
    fun equalVersionIsAlreadyNewest() {
        // The non-cyzd build asks with type "2". That answer matches the app's version, so only
        // the newest-version toast appears; finally puts the flag back even if an assertion fails.
        MyApplication.isCyzd = false
        try {
            val login = loggingIn()
            click(login, R.id.bbgx)
            waitToast("您的软件已是最新版本!")
            assertEquals("2", StandIn.calls.last { it.key == "queryPdaVersion" }.value["type"])
            assertEquals(null, alert())
            assertEquals(null, started())
        } finally {
            MyApplication.isCyzd = true
        }
    }

    @Test
    fun j7BackKeyAsksToExitOnLoginAndMain() {
        val login = loggingIn()
        key(login, KeyEvent.KEYCODE_BACK)
        val ask = alert()!!
        assertTrue(texts(ask).contains("是否退出?"))
        assertEquals("退出", ask.getButton(DialogInterface.BUTTON_POSITIVE).text)
        // 退出 is the positive button. The negative one sends the user to the home screen through
        // ACTION_MAIN with CATEGORY_HOME.
        click(ask, DialogInterface.BUTTON_NEGATIVE)
        val home = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))

        // MainActivity binds Paho's MqttService, which the host does not start by itself.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MqttService::class.java),
                Robolectric.buildService(MqttService::class.java).create().get().onBind(Intent()))
        // MainActivity is built without extras and loads its lanes and time itself.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val main = controller.get()
            waitFor("lanes and time") { main.serverTime != null }
            key(main, KeyEvent.KEYCODE_BACK)
            val mainAsk = alert()!!
            assertTrue(texts(mainAsk).contains("是否退出?"))
            // On the main screen the exit prompt's negative button is 最小化.
            assertEquals("最小化", mainAsk.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        } finally {
            closeMain(controller) // its MQTT client leaves the stand-in broker before the next test signs in
        }
    }
}
