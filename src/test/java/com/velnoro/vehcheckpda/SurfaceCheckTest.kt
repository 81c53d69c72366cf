package com.velnoro.vehcheckpda

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velnoro.vehcheckpda.activity.cyzd.SurfaceCheckActivity
import com.velnoro.vehcheckpda.activity.cyzd.SurfaceCheckDetailActivity
import com.velnoro.vehcheckpda.entity.CheckItem
import com.velnoro.vehcheckpda.entity.Lane
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.VehicleInfo
import com.velnoro.vehcheckpda.util.PrefUtil
import com.velnoro.vehcheckpda.util.SystemUtil
import com.velnoro.vehcheckpda.util.WebServiceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.StandIn

/** Helpers shared by the surface check tests: the list screen as MainActivity opens it. */
abstract class SurfaceCheckBase : AppTest() {
    /** Settings and inspector as LoginActivity stores them. */
    fun signIn() {
        SystemUtil.initData()
        PrefUtil.getSp().edit().putString("wgjcjyy", "张明").putString("wgjcjyysfzh", "320102198001011234").commit()
    }

    /** The Lane as MainActivity gets it from the service. */
    fun serverLane(): Lane = Gson().fromJson<MsgData<Lane>>(WebServiceUtil.getFromVehCheckService("reqVehCheckLaneInfosNew"),
            object : TypeToken<MsgData<Lane>>() {}.type).data!!

    fun serverNow(): Long = Gson().fromJson<MsgData<Long>>(WebServiceUtil.getFromVehCheckService("reqCurrentServerTimeNew"),
            object : TypeToken<MsgData<Long>>() {}.type).data!!

    fun openList(lane: Lane? = serverLane(), serverTime: Long = serverNow()): SurfaceCheckActivity {
        val intent = Intent(app, SurfaceCheckActivity::class.java).putExtra("data", Bundle().apply {
            putParcelable("lane", lane)
            putLong("serverTime", serverTime)
            putLong("serverPdaTime", SystemClock.elapsedRealtime())
        })
        val list = start(SurfaceCheckActivity::class.java, intent)
        waitFor("vehicle list") { cars(list).size == 3 }
        return list
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun cars(list: SurfaceCheckActivity): List<VehicleInfo> = list.findViewById<ListView>(R.id.vehicleList).adapter.let { a ->
        (0 until a.count).map { a.getItem(it) as VehicleInfo }
    }

    fun tap(lv: ListView, pos: Int) {
        lv.performItemClick(lv.adapter.getView(pos, null, lv), pos, pos.toLong())
        idle()
    }

    fun tapCar(list: SurfaceCheckActivity, jylsh: String) =
            tap(list.findViewById(R.id.vehicleList), cars(list).indexOfFirst { it.jylsh == jylsh })

    /** Picks lane [pos] in the lane choice dialog and confirms. */
    fun pickLane(pos: Int) {
        val dialog = alert()!!
        assertTrue(texts(dialog).contains("检测点选择"))
        dialog.findViewById<Spinner>(R.id.spinner).setSelection(pos)
        dialog.findViewById<Button>(R.id.confirm).performClick()
        idle()
    }

    /** The list's way into the detail: tap the car, keep lane 1, and start the detail screen it asks for. */
    fun openDetail(jylsh: String, serverTime: Long = serverNow()): SurfaceCheckDetailActivity {
        val list = openList(serverTime = serverTime)
        tapCar(list, jylsh)
        pickLane(0)
        waitFor("detail screen") { shadowOf(list).peekNextStartedActivity() != null }
        return next(list) as SurfaceCheckDetailActivity
    }

    fun callsOf(op: String) = StandIn.calls.filter { it.key == op }.map { it.value }
}

/** The surface check list. */
class SurfaceCheckTest : SurfaceCheckBase() {

    @Test
    fun listSearchLaneChoiceAndStart() {
        signIn()
        val before = callsOf("queryVehListForInspectionNew").size
        val list = openList()
        assertEquals("F1", callsOf("queryVehListForInspectionNew").drop(before).single()["jyxm"])
        assertEquals(listOf("F1000001", "F1000002", "F1000003"), cars(list).map { it.jylsh })

        // drawer search: no VIN and no date
        list.findViewById<Button>(R.id.search).performClick()
        assertEquals("请输入车辆识别代号后6位!", toast())
        // by VIN tail
        list.findViewById<EditText>(R.id.search_clsbdh).setText("110003")
        list.findViewById<Button>(R.id.search).performClick()
        waitFor("search by VIN") { cars(list).map { it.jylsh } == listOf("F1000003") }
        callsOf("queryVehListByCondNew").last().let { assertEquals("110003", it["clsbdh"]); assertNull(it["dlrq"]) }
        // by today's date (server time) with a blank VIN
        list.findViewById<EditText>(R.id.search_clsbdh).setText("")
        list.findViewById<Switch>(R.id.search_switch).isChecked = true
        list.findViewById<Button>(R.id.search_today).performClick()
        list.findViewById<Button>(R.id.search).performClick()
        waitFor("search by date") { cars(list).map { it.jylsh } == listOf("F1000001", "F1000002") }
        assertEquals(java.time.LocalDate.now().toString(), callsOf("queryVehListByCondNew").last()["dlrq"])

        // tap a car: lane choice, then its check items open the detail screen
        tapCar(list, "F1000002")
        pickLane(1)
        assertEquals("2", PrefUtil.getString("sfLaneValue", ""))
        assertEquals(1, PrefUtil.getInt("sfLaneId", 0))
        waitFor("detail screen") { shadowOf(list).peekNextStartedActivity() != null }
        assertEquals("2", callsOf("reqVehOutCheckItemsNew").last()["cdh"])
        val data = shadowOf(list).nextStartedActivity.getBundleExtra("data")!!
        assertEquals("F1000002", data.getParcelable<VehicleInfo>("carData")!!.jylsh)
        assertEquals("1", data.getString("sfqyqhpz"))
        val items = data.getParcelableArray("itemList")!!.map { it as CheckItem }
        assertEquals("0111,0112,0113", items.first { it.itemCode == "zp" }.itemName)

        // the car was taken meanwhile: code -1 alerts and reloads the list
        val loads = callsOf("queryVehListForInspectionNew").size
        cars(list)[0].jylsh = "F1999999"
        tapCar(list, "F1999999")
        pickLane(1)
        waitAlert("[-1]:流水号[F1999999]不存在或已查验")
        waitFor("reload") { callsOf("queryVehListForInspectionNew").size == loads + 1 && cars(list).size == 3 }
        assertEquals("F1000001", cars(list)[0].jylsh)
    }

    /** A reply that is no JSON ends the wait with its error: start, search and refresh. */
    @Test
    fun garbledRepliesEndTheWaitWithTheirError() {
        signIn()
        val list = openList()
        garbled("reqVehOutCheckItemsNew", "queryVehListByCondNew", "queryVehListForInspectionNew")
        tapCar(list, "F1000002")
        pickLane(0)
        click(waitAlert("BEGIN_OBJECT"))
        assertFalse(progressShowing())
        list.findViewById<EditText>(R.id.search_clsbdh).setText("110003")
        garbledSearchAndRefresh(list)
    }

    @Test
    fun laneChoiceBranches() {
        signIn()
        // no lane at all, and a lane without F1 check points
        openList(lane = null).let { tapCar(it, "F1000001"); assertEquals("查验点数据获取失败,请检查...", toast()) }
        openList(lane = Lane(C1 = "1", C1Name = "1号地沟")).let { tapCar(it, "F1000001"); assertEquals("请先进行查验点配置", toast()) }
        assertTrue(shadowOf(app).nextStartedActivity == null)

        // the last choice is preselected; cancel keeps it and starts nothing
        PrefUtil.getSp().edit().putString("sfLaneValue", "2").putInt("sfLaneId", 1).commit()
        val list = openList(lane = Lane(F1 = "1,2,9", F1Name = "1号查验点,2号查验点,9号查验点"))
        val calls = callsOf("reqVehOutCheckItemsNew").size
        tapCar(list, "F1000001")
        alert()!!.let { d ->
            assertEquals(1, d.findViewById<Spinner>(R.id.spinner).selectedItemPosition)
            d.findViewById<Button>(R.id.cancel).performClick()
            idle()
            assertFalse(d.isShowing)
        }
        assertEquals(calls, callsOf("reqVehOutCheckItemsNew").size)
        assertEquals("2", PrefUtil.getString("sfLaneValue", ""))

        // a check point the service does not know: code 0 alerts, the list stays
        val loads = callsOf("queryVehListForInspectionNew").size
        tapCar(list, "F1000001")
        pickLane(2)
        assertEquals(2, PrefUtil.getInt("sfLaneId", 0))
        waitAlert("[0]:查验点[9]不存在")
        assertEquals(loads, callsOf("queryVehListForInspectionNew").size)
        assertNull(shadowOf(list).nextStartedActivity)
    }
}
