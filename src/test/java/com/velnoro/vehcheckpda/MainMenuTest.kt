/*
 * Drives MainActivity under Robolectric to check its menu: which tiles each build
 * (MyApplication.isCyzd) lists, which tiles a user's rylb codes let through, and what each opened
 * screen receives in its "data" bundle. Every activity is started through open, which records its
 * controller so closeAll can shut each one before another MainActivity starts and again after
 * every test. The @After hook also sets isCyzd back to true, because some tests switch it off.
 * Failure tests point "weburl" at a loopback port nothing listens on, wait for the network alert,
 * and restore the saved address before pressing retry.
 */
package com.velnoro.vehcheckpda

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.GridView
import com.velnoro.vehcheckpda.activity.cyzd.CybpActivity
import com.velnoro.vehcheckpda.activity.cyzd.SurfaceCheckActivity
import com.velnoro.vehcheckpda.activity.xhkz.ChassisCheckActivity
import com.velnoro.vehcheckpda.activity.xhkz.ChassisDynamicCheckActivity
import com.velnoro.vehcheckpda.activity.xhkz.RoadSnapActivity
import com.velnoro.vehcheckpda.activity.xhkz.SlopeSnapActivity
import com.velnoro.vehcheckpda.application.MyApplication
import com.velnoro.vehcheckpda.entity.Lane
import com.velnoro.vehcheckpda.util.PrefUtil
import com.velnoro.vehcheckpda.util.SystemUtil
import io.mockk.unmockkAll
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.StandIn
import java.net.ServerSocket

class MainMenuTest : AppTest() {
    /**
     * Controllers started by open during the current test, kept for the whole test so both a
     * mid-test closeAll and teardown can reach each of them.
     */
    private val opened = ArrayList<ActivityController<MainActivity>>()

    @After
    fun close() {
        // Teardown closes whatever this test left running, so the next test's first MainActivity
        // is not the second one with this device id.
        closeAll()
        // Puts back the build flag the non-cyzd tests set to false, so every test starts in the
        // isCyzd build unless it says otherwise.
        MyApplication.isCyzd = true
    }

    /** One MainActivity at a time: a second one with this device id forces the first offline, as a second terminal would. */
    private fun closeAll() = opened.forEach { closeMain(it) }

    /**
     * With the defaults, user 张明 holds the codes 08,11,12,15. The controller is recorded before
     * get() returns the activity, so teardown can close it even when a later assertion fails.
     */
    private fun open(user: String = "张明", rylb: String = "08,11,12,15") = startMain(user, rylb).also { opened.add(it) }.get()

    private fun loaded(main: MainActivity): MainActivity {
        // serverTime alone marks the end of loading: the lane request is made before the time
        // request, so once serverTime is set the lane has arrived too.
        waitFor("lane and server time") { main.serverTime != null }
        return main
    }

    private fun items(main: MainActivity): List<String> {
        val grid = main.findViewById<GridView>(R.id.gridview)
        // Reads each label from the adapter's item map under "ItemText", in grid order, without
        // depending on drawn views.
        return (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as Map<*, *>)["ItemText"].toString() }
    }

    /** Taps a tile; returns the screen it opened, or null. */
    private fun tap(main: MainActivity, position: Int): Intent? {
        val grid = main.findViewById<GridView>(R.id.gridview)
        // Builds the tile's view from the adapter and clicks it as the grid would, with the
        // position also used as the row id. A tile the user may not use starts nothing, so
        // nextStartedActivity is null.
        grid.performItemClick(grid.adapter.getView(position, null, grid), position, position.toLong())
        return shadowOf(main).nextStartedActivity
    }

    /**
     * Binds an ephemeral loopback port and closes the socket at once, so a later connection to
     * that port is refused instead of answered.
     */
    private fun closedPort() = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }

    @Test
    fun menuLoadsLaneAndTimeAndOpensTheItemsOfEachBuild() {
        MyApplication.isCyzd = true
        // Stores a value that the load must overwrite, so reading "0" afterwards shows the menu
        // load wrote zdjysjsfqy.
        PrefUtil.putString("zdjysjsfqy", "unset")
        val cyzd = open()
        loaded(cyzd)
        assertFalse(cyzd.progressDialog!!.isShowing)
        assertEquals("0", PrefUtil.getString("zdjysjsfqy", ""))
        assertEquals("1,2", cyzd.lane!!.F1)
        assertEquals(listOf("外检查验", "查验补拍", "公告查询"), items(cyzd))
        // In the isCyzd build 张明 gets three tiles. The first opens SurfaceCheckActivity, and its
        // bundle carries the same lane, serverTime and serverPdaTime the menu holds.
        val surface = tap(cyzd, 0)!!
        assertEquals(SurfaceCheckActivity::class.java.name, surface.component!!.className)
        val data = surface.getBundleExtra("data")!!
        assertEquals(cyzd.lane, data.getParcelable<Lane>("lane"))
        assertEquals(cyzd.serverTime, data.getLong("serverTime"))
        assertEquals(cyzd.serverPdaTime, data.getLong("serverPdaTime"))
        assertEquals(CybpActivity::class.java.name, tap(cyzd, 1)!!.component!!.className)

        // The cyzd menu has to close before the non-cyzd one opens, because only one MainActivity
        // with this device id may run.
        closeAll()
        MyApplication.isCyzd = false
        // With isMeasureAvailable on, the non-cyzd menu lists five tiles, and the fifth is 外廓尺寸测量.
        PrefUtil.putBoolean("isMeasureAvailable", true)
        val xhkz = loaded(open("李华", "11,12"))
        assertEquals(listOf("底盘动态检验", "底盘检验", "路试抓拍", "驻坡抓拍", "外廓尺寸测量"), items(xhkz))
        val dynamic = tap(xhkz, 0)!!
        assertEquals(ChassisDynamicCheckActivity::class.java.name, dynamic.component!!.className)
        assertEquals("1", dynamic.getBundleExtra("data")!!.getParcelable<Lane>("lane")!!.DC)
        // 李华 holds rylb 11,12. The dynamic chassis tile opens with lane.DC "1", while road snap at
        // position 2 starts nothing and only shows the no-permission toast.
        assertNull(tap(xhkz, 2))
        assertEquals("您无权限使用此功能!", ShadowToast.getTextOfLatestToast())
    }

    /** Starts MainActivity with the service unreachable, then makes it reachable again behind the alert. */
    private fun failedStart(): Pair<MainActivity, android.app.AlertDialog> {
        // initData fills the preferences, so "weburl" holds the working address that is saved here
        // and put back once the failure has shown.
        SystemUtil.initData()
        val good = PrefUtil.getString("weburl", "")
        PrefUtil.putString("weburl", "127.0.0.1:${closedPort()}")
        val main = open()
        // The first load must have failed before weburl is restored; otherwise it could still
        // reach the service and no alert would appear.
        val failed = waitAlert("[-9]:网络不可用,请检查或重试...")
        PrefUtil.putString("weburl", good)
        return main to failed
    }

    @Test
    fun aFailedLoadOffersRetry() {
        val (main, failed) = failedStart()
        // Retry hides the alert and repeats both requests against the restored address, in order:
        // lane first, then time.
        click(failed)
        assertFalse(failed.isShowing)
        loaded(main)
        assertEquals(listOf("reqVehCheckLaneInfosNew", "reqCurrentServerTimeNew"), StandIn.calls.takeLast(2).map { it.key })
    }

    @Test
    fun aGarbledLaneReplyOffersRetryToo() {
        SystemUtil.initData()
        // The lane reply cannot be parsed as JSON, so the alert carries the parser's BEGIN_OBJECT
        // message and the progress dialog has to be closed.
        garbled("reqVehCheckLaneInfosNew")
        val main = open()
        val failed = waitAlert("BEGIN_OBJECT")
        assertFalse(main.progressDialog!!.isShowing)
        // Mocks are cleared before retry, so the repeated lane request gets a readable reply and
        // loading completes.
        unmockkAll()
        click(failed)
        loaded(main)
    }

    @Test
    fun aServerTimeFailureAlertsTooAndBackReturnsToLogin() {
        val (main, failed) = failedStart()
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The main looper runs one task at a time until the lane has been fetched; then the time call fails.
        val looper = shadowOf(Looper.getMainLooper())
        // Number of lane requests made so far. The loop below steps the main looper one task at a
        // time until this count grows, sleeping 5 ms while idle so background replies can post,
        // with a 15 s limit.
        val lanes = { StandIn.calls.count { it.key == "reqVehCheckLaneInfosNew" } }
        val before = lanes()
        val end = System.currentTimeMillis() + 15000
        while (lanes() == before && System.currentTimeMillis() < end) if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        // The lane request has just gone out and the time request has not, so breaking the address
        // now makes only the time request fail.
        PrefUtil.putString("weburl", "127.0.0.1:${closedPort()}")
        val timeFailed = waitAlert("[-9]:网络不可用,请检查或重试...")
        assertTrue(main.lane != null && main.serverTime == null)
        assertEquals("reqVehCheckLaneInfosNew", StandIn.calls.last().key)

        // The negative choice on the time failure finishes MainActivity and opens LoginActivity.
        click(timeFailed, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun eachChassisItemChecksItsOwnCodes() {
        MyApplication.isCyzd = false
        val checker = loaded(open("李华", "12"))
        // rylb "12" alone gives four tiles. Only 底盘检验 at position 1 opens, and it receives
        // serverTime and lane.C1 "1,2".
        assertEquals(4, items(checker).size)
        assertNull(tap(checker, 0))
        val check = tap(checker, 1)!!
        assertEquals(ChassisCheckActivity::class.java.name, check.component!!.className)
        assertEquals(checker.serverTime, check.getBundleExtra("data")!!.getLong("serverTime"))
        assertEquals("1,2", check.getBundleExtra("data")!!.getParcelable<Lane>("lane")!!.C1)
        // tap(checker, 3) runs only when tap(checker, 2) returned null, so the assertion holds
        // only if both tiles start nothing.
        assertNull(tap(checker, 2) ?: tap(checker, 3))

        closeAll()
        val driver = loaded(open("王芳", "15"))
        // rylb "15" is the reverse case: positions 0 and 1 start nothing, while road snap and
        // slope snap open, the latter with lane.R2 "1". The last toast is still the refusal from
        // an earlier tap.
        assertNull(tap(driver, 0) ?: tap(driver, 1))
        assertEquals(RoadSnapActivity::class.java.name, tap(driver, 2)!!.component!!.className)
        val slope = tap(driver, 3)!!
        assertEquals(SlopeSnapActivity::class.java.name, slope.component!!.className)
        assertEquals("1", slope.getBundleExtra("data")!!.getParcelable<Lane>("lane")!!.R2)
        assertEquals("您无权限使用此功能!", ShadowToast.getTextOfLatestToast())
    }
}
