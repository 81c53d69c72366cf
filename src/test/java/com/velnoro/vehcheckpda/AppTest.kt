package com.velnoro.vehcheckpda

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.velnoro.vehcheckpda.util.SystemUtil
import com.velnoro.vehcheckpda.util.WebServiceUtil
import io.mockk.every
import io.mockk.mockkObject
import io.mockk.unmockkAll
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import standin.StandIn

/** Plays the device's part for the app under Robolectric, against the stand-in service. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        StandIn.start()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDeviceId(DEVICE_ID)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @After
    fun release() = unmockkAll()

    /** Starts behind the licence check: only this test's SystemUtil says the device is registered. */
    fun registered() {
        mockkObject(SystemUtil)
        every { SystemUtil.isRegister } returns true
    }

    /** The service answers [ops] with [reply] (an error page by default) instead of its JSON. */
    fun garbled(vararg ops: String, reply: String = "<html>502 Bad Gateway</html>") {
        mockkObject(WebServiceUtil)
        ops.forEach { every { WebServiceUtil.getFromVehCheckService(it, any(), any()) } returns reply }
    }

    /** Search, then refresh, on a list screen whose replies are [garbled]: each ends its wait with the error. */
    fun garbledSearchAndRefresh(list: Activity) {
        list.findViewById<View>(R.id.search).performClick()
        click(waitAlert("BEGIN_OBJECT"))
        assertFalse(progressShowing())
        val refresh = list.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refresh.autoRefresh()
        click(waitAlert("BEGIN_OBJECT"))
        assertFalse(refresh.isRefreshing || refresh.lastRefreshSucceeded)
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(cls, intent).setup().get()

    /** Starts the activity that [from] asked for, as the host would. */
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity ?: shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** Runs the main looper until [done] holds, while background work goes on. */
    fun waitFor(what: String = "condition", seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The newest alert on screen that is not a progress dialog. */
    fun alert(): AlertDialog? = ShadowDialog.getShownDialogs()
            .lastOrNull { it is AlertDialog && it !is ProgressDialog && it.isShowing } as AlertDialog?

    fun waitAlert(text: String): AlertDialog {
        waitFor("alert with $text") { alert()?.let { text in texts(it) } == true }
        return alert()!!
    }

    fun click(dialog: AlertDialog, which: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun waitToast(text: String) = waitFor("toast $text") { toast()?.contains(text) == true }

    /** Every text shown in a dialog or view tree, joined. */
    fun texts(dialog: Dialog): String = texts(dialog.window!!.decorView)

    fun texts(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is TextView -> view.text.toString() + "\n"
        view is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    /** Plays a second of frames for [view]: nothing draws under Robolectric, so scroll animations need this. */
    fun frames(view: View) = repeat(60) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
        view.computeScroll()
    }

    fun progressShowing() = ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing }

    companion object {
        const val DEVICE_ID = "860000000000001"
    }
}
