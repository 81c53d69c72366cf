/*
 * Runs the XHKZ chassis and road screens end to end. Each test opens a list screen with the intent
 * MainActivity would build, waits for the vehicles StandIn serves, picks a vehicle and a lane,
 * then works through the detail screen or snap dialog. It checks the requests recorded in
 * StandIn.calls and StandIn.writes. MyApplication.isCyzd is cleared before every test and restored
 * after it, and the inspector and server time are set before any screen starts. Submits go through
 * the minimum-time switch zdjysjsfqy: it is turned on to see the refusal and off to finish.
 * Further tests cover missing or unknown lanes, an early exit snap, garbled submit replies and
 * initData's descriptions.
 */
package com.velnoro.vehcheckpda

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.velnoro.vehcheckpda.activity.xhkz.ChassisCheckActivity
import com.velnoro.vehcheckpda.activity.xhkz.ChassisCheckDetailActivity
import com.velnoro.vehcheckpda.activity.xhkz.ChassisDynamicCheckActivity
import com.velnoro.vehcheckpda.activity.xhkz.ChassisDynamicCheckDetailActivity
import com.velnoro.vehcheckpda.activity.xhkz.RoadSnapActivity
import com.velnoro.vehcheckpda.activity.xhkz.SlopeSnapActivity
import com.velnoro.vehcheckpda.application.MyApplication
import com.velnoro.vehcheckpda.entity.CheckItem
import com.velnoro.vehcheckpda.entity.Lane
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.util.PrefUtil
import com.velnoro.vehcheckpda.util.SystemUtil
import com.velnoro.vehcheckpda.util.WebServiceUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandIn

/** Chassis dynamic check, chassis check, road and slope snap: the XHKZ build. */
class ChassisRoadTest : AppTest() {
    /**
     * Holds the value isCyzd had before the test, so cyzdAgain can restore it and the global flag
     * does not carry over into other test classes.
     */
    private var wasCyzd = true
    /**
     * The server's current time, read once per test and put into every screen opened through open.
     */
    private var serverTime = 0L

    @Before
    fun xhkzInspector() {
        wasCyzd = MyApplication.isCyzd
        MyApplication.isCyzd = false
        SystemUtil.initData()
        // The inspector's name and id number come back in the submit as dpjyy and dpjyysfzh.
        // commit writes them synchronously, before any screen reads them.
        PrefUtil.getSp().edit().putString("wgjcjyy", "张明").putString("wgjcjyysfzh", "320102198001011234").commit()
        // Runs directly on the test thread. The TypeToken keeps the generic MsgData<Long> type for
        // Gson, and data!! fails the setup if the reply carries no data.
        val time: MsgData<Long> = Gson().fromJson(WebServiceUtil.getFromVehCheckService("reqCurrentServerTimeNew"),
                object : TypeToken<MsgData<Long>>() {}.type)
        serverTime = time.data!!
    }

    /**
     * Runs after every test, including failed ones, so the flag is always restored.
     */
    @After
    fun cyzdAgain() {
        MyApplication.isCyzd = wasCyzd
    }

    /** The lanes as MainActivity gets them from the service. */
    private fun serviceLane(): Lane = Gson().fromJson<MsgData<Lane>>(
            WebServiceUtil.getFromVehCheckService("reqVehCheckLaneInfosNew"), object : TypeToken<MsgData<Lane>>() {}.type).data!!

    /** The intent MainActivity builds for a grid entry. */
    private fun <T : Activity> open(cls: Class<T>, lane: Lane? = serviceLane()): T = start(cls,
            Intent(app, cls).putExtra("data", Bundle().apply {
                putLong("serverTime", serverTime)
                putLong("serverPdaTime", 1000L)
                putParcelable("lane", lane)
            }))

    /**
     * Builds every row through the adapter with no recycled view and returns its visible texts, so
     * rows that are off screen are read as well.
     */
    private fun rows(a: Activity, id: Int): List<String> {
        val lv = a.findViewById<ListView>(id)
        return (0 until lv.adapter.count).map { texts(lv.adapter.getView(it, null, lv)) }
    }

    /**
     * Calls the list's item click listener with the row as both position and id, then drains the
     * main looper so any dialog it opens is showing.
     */
    private fun tap(a: Activity, id: Int, row: Int) {
        val lv = a.findViewById<ListView>(id)
        lv.performItemClick(lv.adapter.getView(row, null, lv), row, row.toLong())
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun press(a: Activity, id: Int) {
        a.findViewById<android.view.View>(id).performClick()
        idle()
    }

    /**
     * Waits until the vehicle list holds exactly n rows; for example, 2 after loading and 1 after
     * the search for 330002.
     */
    private fun loaded(a: Activity, n: Int) = waitFor("$n vehicles") { a.findViewById<ListView>(R.id.vehicleList).adapter.count == n }

    /** The lane choice dialog: picks [which] and confirms. */
    private fun chooseLane(which: Int, names: String) {
        val d = waitAlert("检测点选择")
        val spinner = d.findViewById<Spinner>(R.id.spinner)
        // The spinner entries joined with commas must equal names, for example "1号地沟,2号地沟". The
        // index which is zero-based, and the start request then carries jcxdh which + 1, so
        // picking 1 there sends "2".
        assertEquals(names, (0 until spinner.adapter.count).joinToString(",") { spinner.adapter.getItem(it).toString() })
        spinner.setSelection(which)
        d.findViewById<Button>(R.id.confirm).performClick()
        idle()
    }

    /**
     * Returns the parameter maps of every recorded call to op, oldest first, so last() is the
     * newest.
     */
    private fun calls(op: String) = StandIn.calls.filter { it.key == op }.map { it.value }
    /**
     * Parses the info parameter of the newest write to op as a JSON object; throws if no such
     * write exists.
     */
    private fun lastWrite(op: String): JsonObject =
            JsonParser.parseString(StandIn.writes.last { it.key == op }.value["info"]).asJsonObject

    /**
     * Flattens the jyx array into code=value pairs in array order, for example
     * "rybzsq1=0,rcdx1=2".
     */
    private fun results(info: JsonObject) = info.getAsJsonArray("jyx").joinToString(",") {
        it.asJsonObject.let { j -> "${j["code"].asString}=${j["value"].asString}" }
    }

    /**
     * Waits for a started intent without consuming it, then lets next start that activity.
     */
    private fun startedActivity(from: Activity): Activity {
        waitFor("next screen") { shadowOf(from).peekNextStartedActivity() != null }
        return next(from)
    }

    /**
     * Taps a check-item row and presses one button of the alert it opens. As the submitted codes
     * below show, an untouched row is sent as 1, R.id.no makes it 2 and R.id.normal makes it 0.
     */
    private fun setResult(detail: Activity, row: Int, button: Int) {
        tap(detail, R.id.checkItemList, row)
        alert()!!.findViewById<Button>(button).performClick()
        idle()
    }

    /**
     * Calls onKeyDown directly with a back key-down event, then drains the looper so the
     * unsubmitted-data alert can show.
     */
    private fun back(a: Activity) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
    }

    /**
     * The success alert is confirmed, and the detail screen must then be finishing.
     */
    private fun ended(detail: Activity) {
        click(waitAlert("结束检测成功"))
        assertTrue(detail.isFinishing)
    }

    @Test
    fun chassisDynamicCheckFromListToEndedProject() {
        val list = open(ChassisDynamicCheckActivity::class.java)
        loaded(list, 2)
        // For this screen, the list request carries the item code DC.
        assertEquals("DC", calls("queryVehListForInspectionNew").last()["jyxm"])
        list.findViewById<EditText>(R.id.search_clsbdh).setText("330002")
        press(list, R.id.search)
        loaded(list, 1)
        // The search goes out as queryVehListByCondNew with the typed text as clsbdh, and it
        // leaves a single row.
        assertEquals("330002", calls("queryVehListByCondNew").last()["clsbdh"])
        assertTrue(rows(list, R.id.vehicleList)[0].contains("苏B40002"))

        tap(list, R.id.vehicleList, 0)
        chooseLane(0, "1号底盘动态道")
        val detail = startedActivity(list) as ChassisDynamicCheckDetailActivity
        // Lane index 0 is sent as jcxdh "1".
        assertEquals("1", JsonParser.parseString(calls("requestDetectingStartNew").last()["info"]).asJsonObject["jcxdh"].asString)
        assertEquals("DC", calls("reqCheckItemsNew").last()["jyxm"])
        val items = rows(detail, R.id.checkItemList)
        assertEquals(7, items.size)
        // Rows read 合格 before any result is set.
        assertTrue(items[1], items[1].contains("传动系无异响、无抖动") && items[1].contains("合格"))
        assertTrue(items[2], items[2].contains("离合器接合平稳、分离彻底"))

        // Row 1 is set to no and row 0 to normal. Only row 1's text is checked here; the submitted
        // codes check both rows.
        setResult(detail, 1, R.id.no)
        setResult(detail, 0, R.id.normal)
        assertTrue(rows(detail, R.id.checkItemList)[1].contains("不合格"))
        // The opinion typed here is sent as jyyjy in the submit.
        press(detail, R.id.jyyjy)
        val opinion = alert()!!
        opinion.findViewById<EditText>(R.id.jyyjy).setText("制动略偏")
        opinion.findViewById<Button>(R.id.jyyjyQd).performClick()
        idle()

        val exit = detail.findViewById<Button>(R.id.exportSnap)
        val submit = detail.findViewById<Button>(R.id.allSubmit)
        // Exit snap and submit are both locked until the entrance snap, which unlocks exit. After
        // the exit snap, only submit is enabled.
        assertFalse(exit.isEnabled || submit.isEnabled)
        press(detail, R.id.entranceSnap)
        waitToast("入口抓拍成功!")
        assertTrue(exit.isEnabled && !submit.isEnabled)
        press(detail, R.id.exportSnap)
        waitToast("出口抓拍成功!")
        assertTrue(submit.isEnabled && !exit.isEnabled)
        // The two snap requests carry flag 0 for the entrance and 1 for the exit.
        assertEquals(listOf("0", "1"), calls("reqRoadSnapshotNew").takeLast(2).map {
            JsonParser.parseString(it["info"]).asJsonObject["flag"].asString })

        // With zdjysjsfqy set to "1", the minimum time applies: submit is refused, the toast shows
        // the elapsed seconds, and the unchanged count of writes shows nothing was sent.
        PrefUtil.putString("zdjysjsfqy", "1")
        val written = StandIn.writes.size
        press(detail, R.id.allSubmit)
        assertTrue(toast()!!, toast()!!.matches(Regex("底盘动态检验时间不能小于\\[60]秒,当前检验时间\\[[0-9]+]秒")))
        assertEquals(written, StandIn.writes.size)
        // The host's clock is the real one: the limit is switched off instead of waiting a minute.
        PrefUtil.putString("zdjysjsfqy", "0")
        press(detail, R.id.allSubmit)
        ended(detail)
        // Untouched rows are sent as 1, row 1 as 2 and row 0 as 0.
        val info = lastWrite("writeDynamicSnapResultNew")
        assertEquals("rybzsq1=0,rcdx1=2,rcdx2=1,rzdx1=1,rzdx2=1,rzxx1=1,rzxx2=1", results(info))
        assertEquals(listOf("DC000002", "DC", "制动略偏", "张明", "320102198001011234", "1"),
                listOf("jylsh", "jyxm", "jyyjy", "dpjyy", "dpjyysfzh", "jcxdh").map { info[it].asString })
        // The end request is the last write, sent after the result.
        assertEquals("reqEndDetectingOutNew", StandIn.writes.last().key)
        assertEquals("DC000002|DC", lastWrite("reqEndDetectingOutNew").let { "${it["jylsh"].asString}|${it["jyxm"].asString}" })
    }

    @Test
    fun chassisCheckConfirmsStartsSnapsOnceAndEnds() {
        val list = open(ChassisCheckActivity::class.java)
        loaded(list, 2)
        tap(list, R.id.vehicleList, 1)
        val confirm = waitAlert("是否开始检验?")
        // Declining the confirm starts no screen.
        click(confirm, DialogInterface.BUTTON_NEGATIVE)
        assertNull(shadowOf(list).peekNextStartedActivity())
        // sfLaneValue is set to "1" before the second attempt, which then reaches the lane choice
        // with both pits.
        PrefUtil.putString("sfLaneValue", "1")
        tap(list, R.id.vehicleList, 1)
        click(waitAlert("是否开始检验?"))
        chooseLane(1, "1号地沟,2号地沟")
        val detail = startedActivity(list) as ChassisCheckDetailActivity
        // Index 1 of the two pits goes out as jcxdh "2".
        assertEquals("2", JsonParser.parseString(calls("requestDetectingStartNew").last()["info"]).asJsonObject["jcxdh"].asString)
        val items = rows(detail, R.id.checkItemList)
        assertEquals(17, items.size)
        assertTrue(items[16], items[16].contains("底盘无其他影响安全的缺陷"))

        // Pressing back before submitting asks first, and declining keeps the screen open.
        back(detail)
        click(waitAlert("查验信息尚未提交"), DialogInterface.BUTTON_NEGATIVE)
        assertFalse(detail.isFinishing)

        setResult(detail, 2, R.id.no)
        setResult(detail, 3, R.id.normal)
        // Submit stays locked until the single chassis snap has been taken.
        assertFalse(detail.findViewById<Button>(R.id.allSubmit).isEnabled)
        press(detail, R.id.entranceSnap)
        waitToast("底盘抓拍成功!")
        // The snap carries the chosen lane as cdh, and the snap button locks after one use.
        assertEquals("2", JsonParser.parseString(calls("reqRoadSnapshotNew").last()["info"]).asJsonObject["cdh"].asString)
        assertFalse(detail.findViewById<Button>(R.id.entranceSnap).isEnabled)
        PrefUtil.putString("zdjysjsfqy", "1")
        press(detail, R.id.allSubmit)
        // This check's minimum time is 40 seconds, against 60 for the dynamic check.
        assertTrue(toast()!!, toast()!!.startsWith("底盘检验时间不能小于[40]秒"))
        PrefUtil.putString("zdjysjsfqy", "0")
        press(detail, R.id.allSubmit)
        ended(detail)
        val info = lastWrite("writeClassisSnapResultNew")
        // Row 1 of the list was tapped, so that vehicle's serial number, C1000002, is the one
        // submitted.
        assertEquals("C1000002", info["jylsh"].asString)
        assertEquals(listOf("C1", "2"), listOf(info["jyxm"].asString, info["jcxdh"].asString))
        // Compares only the first five of the seventeen codes: rows 2 and 3 were set to 2 and 0.
        assertTrue(results(info), results(info).startsWith("rcdxbj1=1,rcdxbj2=1,rxsxbj1=2,rxsxbj2=0,rxsxbj3=1"))
    }

    /** Runs the road or slope snap on one of its two screens. */
    private fun snap(cls: Class<out Activity>, jyxm: String, names: String, lane: Int, jylsh: String) {
        val list = open(cls)
        loaded(list, 2)
        assertEquals(jyxm, calls("queryVehListForInspectionNew").last()["jyxm"])
        press(list, R.id.search)
        // Without the switch, a search with no text is refused by a toast.
        assertEquals("请输入车辆识别代号后6位!", toast())
        list.findViewById<Switch>(R.id.search_switch).isChecked = true
        press(list, R.id.search)
        // The expected row count differs by item: one row for R1 and two for R2.
        loaded(list, if (jyxm == "R1") 1 else 2)
        // dlrq is the host's current date in ISO yyyy-MM-dd form, so this check holds on any day.
        assertEquals(java.time.LocalDate.now().toString(), calls("queryVehListByCondNew").last()["dlrq"])

        tap(list, R.id.vehicleList, 0)
        chooseLane(lane, names)
        // Road and slope have no detail screen: the start follows right after the lane choice and
        // opens a snap dialog over the list.
        waitToast("检验项目开始成功!")
        val start = JsonParser.parseString(calls("requestDetectingStartNew").last()["info"]).asJsonObject
        // For example, the road run picks lane 1 and sends jcxdh "2".
        assertEquals(listOf(jylsh, jyxm, "${lane + 1}"), listOf("jylsh", "jyxm", "jcxdh").map { start[it].asString })

        val dialog = alert()!!
        val exit = dialog.findViewById<Button>(R.id.exportSnap)
        dialog.findViewById<ImageButton>(R.id.close).performClick()
        idle()
        // Closing before the exit snap asks first. Declining leaves the dialog open with the exit
        // button still locked.
        click(waitAlert("抓拍尚未完成,是否退出?"), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(dialog.isShowing && !exit.isEnabled)
        dialog.findViewById<Button>(R.id.entranceSnap).performClick()
        waitToast("入口抓拍成功!")
        assertTrue(exit.isEnabled)
        // Records the reload count before the exit snap, so the wait below sees the list fetched
        // again after the dialog closes.
        val reloads = calls("queryVehListForInspectionNew").size
        exit.performClick()
        waitToast("出口抓拍成功!")
        assertFalse(dialog.isShowing)
        waitFor("list reload") { calls("queryVehListForInspectionNew").size > reloads }
        loaded(list, 2)
        // The last two snap writes are the entrance and then the exit for this vehicle; in these
        // writes, the item travels under the key jcxm.
        assertEquals(listOf("$jylsh|$jyxm|0", "$jylsh|$jyxm|1"), StandIn.writes.filter { it.key == "reqRoadSnapshotNew" }.takeLast(2).map {
            JsonParser.parseString(it.value["info"]).asJsonObject.let { i -> "${i["jylsh"].asString}|${i["jcxm"].asString}|${i["flag"].asString}" }
        })
    }

    @Test
    fun roadAndSlopeSnapEntranceThenExit() {
        // Road uses the second of two lanes; slope uses its only lane.
        snap(RoadSnapActivity::class.java, "R1", "1号路试道,2号路试道", 1, "R1000001")
        snap(SlopeSnapActivity::class.java, "R2", "1号驻车坡", 0, "R2000001")
    }

    @Test
    fun laneChoiceNeedsConfiguredLanesAndAStartTheServiceAccepts() {
        // With no lane in the intent, tapping a vehicle only shows the failure toast.
        val none = open(ChassisDynamicCheckActivity::class.java, null)
        loaded(none, 2)
        tap(none, R.id.vehicleList, 0)
        assertEquals("查验点数据获取失败,请检查...", toast())
        // A lane whose DC is empty makes the screen ask for configuration instead.
        val noDc = open(ChassisDynamicCheckActivity::class.java, serviceLane().apply { DC = "" })
        loaded(noDc, 2)
        tap(noDc, R.id.vehicleList, 0)
        assertEquals("请先进行查验点配置", toast())

        // The lane the service does not know is the only one offered. The start is refused with
        // the service's message prefixed by [0]:, and neither the success toast nor a snap dialog
        // appears.
        val unknown = open(RoadSnapActivity::class.java, serviceLane().apply { R1 = "9"; R1Name = "9号路试道" })
        loaded(unknown, 2)
        tap(unknown, R.id.vehicleList, 0)
        chooseLane(0, "9号路试道")
        assertTrue(texts(waitAlert("检测线[9]不存在")).contains("[0]:检测线[9]不存在"))
        assertFalse(toast() == "检验项目开始成功!")
        assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<Button>(R.id.entranceSnap) != null })
    }

    @Test
    fun exitSnapBeforeEntranceIsRefusedAndShown() {
        val list = open(ChassisDynamicCheckActivity::class.java)
        loaded(list, 2)
        tap(list, R.id.vehicleList, 0)
        chooseLane(0, "1号底盘动态道")
        val detail = startedActivity(list)
        // Even a click that reaches the exit button first gets the service's refusal, not success.
        detail.findViewById<Button>(R.id.exportSnap).performClick()
        // The refusal is shown with the [0]: prefix; submit stays locked and the progress dialog
        // is gone.
        assertTrue(texts(waitAlert("请先进行入口抓拍")).contains("[0]:请先进行入口抓拍"))
        assertFalse(detail.findViewById<Button>(R.id.allSubmit).isEnabled)
        assertFalse(progressShowing())
    }

    /** A submit reply that is no JSON ends the wait with its error, on both chassis screens. */
    @Test
    fun garbledSubmitReplyEndsTheWaitWithItsError() {
        // Only the two submit operations return the HTML page. List, start and snap calls still
        // reach StandIn, so each screen gets as far as submit.
        garbled("writeDynamicSnapResultNew", "writeClassisSnapResultNew")
        // each screen with the lanes it offers and its snaps, each with the toast that ends it
        val screens = listOf(
                Triple(ChassisDynamicCheckActivity::class.java, "1号底盘动态道", mapOf(R.id.entranceSnap to "入口抓拍成功!", R.id.exportSnap to "出口抓拍成功!")),
                Triple(ChassisCheckActivity::class.java, "1号地沟,2号地沟", mapOf(R.id.entranceSnap to "底盘抓拍成功!")))
        // The snap map keeps insertion order, so on the dynamic screen entrance is pressed before
        // exit, as the exit snap requires.
        for ((cls, lanes, snaps) in screens) {
            val list = open(cls)
            loaded(list, 2)
            tap(list, R.id.vehicleList, 0)
            // Only the chassis check asks for confirmation before the lane choice.
            if (list is ChassisCheckActivity) click(waitAlert("是否开始检验?"))
            chooseLane(0, lanes)
            val detail = startedActivity(list)
            snaps.forEach { (snap, done) -> press(detail, snap); waitToast(done) }
            press(detail, R.id.allSubmit)
            // The parse error names BEGIN_OBJECT. Once it is confirmed, the progress dialog must
            // be gone and the screen must still be open.
            click(waitAlert("BEGIN_OBJECT"))
            assertFalse(progressShowing() || detail.isFinishing)
        }
    }

    @Test
    fun initDataGivesEverySubItemItsOwnDescription() {
        val checks = listOf(
                open(ChassisDynamicCheckActivity::class.java) to R.array.chassis_dynamic_items,
                open(ChassisCheckActivity::class.java) to R.array.chassis_items)
        for ((screen, array) in checks) {
            // Each array entry has the form code|description; an entry without a bar would throw
            // here.
            val described = app.resources.getStringArray(array).map { it.split("|").let { p -> p[0] to p[1] } }
            // A group is a code with its trailing digits cut off; for example, rcdx1 and rcdx2
            // both give rcdx.
            val groups = described.map { it.first.trimEnd { c -> c.isDigit() } }.distinct()
            // One CheckItem per group plus an unknown code that matches no entry, each paired with
            // the name 名称<group>.
            val given = (groups + "unknown").map { CheckItem(it, "名称$it") }
            // The two screens declare separate initData methods, so the screen has to be cast.
            val items = when (screen) {
                is ChassisDynamicCheckActivity -> screen.initData(given)
                else -> (screen as ChassisCheckActivity).initData(given)
            }
            // The result must list exactly the array's entries, in order and each with its
            // description, so the unknown item adds nothing.
            assertEquals(described, items.map { it.itemCode to it.itemValue })
            // Every sub-item takes its name from the given item of its group; for example, rcdx1
            // and rcdx2 both get 名称rcdx.
            items.forEach { assertEquals("名称" + it.itemCode!!.trimEnd { c -> c.isDigit() }, it.itemName) }
        }
    }
}
