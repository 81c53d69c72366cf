/*
 * Drives the announcement query screens as a user would. It types a brand and model, clicks query,
 * then follows the detail screen that opens through its three tabs, its row dialogs and its photo
 * list. What was sent is checked by reading the calls StandIn recorded. Helpers turn taps, swipes
 * and looper idling into test steps; idle only drains the main looper, so anything answered in the
 * background is awaited with waitFor or waitToast. A second test covers the failure alerts,
 * including a port where nothing listens, and a third pushes all three entity types through a
 * Bundle and back.
 */
package com.velnoro.vehcheckpda

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.velnoro.vehcheckpda.activity.cyzd.QueryAnnouncementActivity
import com.velnoro.vehcheckpda.activity.cyzd.QueryAnnouncementDetailActivity
import com.velnoro.vehcheckpda.adapter.PcbPhotoListAdapter
import com.velnoro.vehcheckpda.entity.PcbChassis
import com.velnoro.vehcheckpda.entity.PcbVehicle
import com.velnoro.vehcheckpda.entity.VehicleInfo
import com.velnoro.vehcheckpda.util.PrefUtil
import com.velnoro.vehcheckpda.util.SystemUtil
import java.net.ServerSocket
import net.lucode.hackware.magicindicator.MagicIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.StandIn

/** Announcement query by brand and model, its three tabs, detail dialogs and photos. */
class AnnouncementQueryTest : AppTest() {

    @Before
    fun settings() = SystemUtil.initData()

    /**
     * Drains only the main looper's queue; work running on other threads has to be awaited with
     * waitFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns right after the click, before the query's reply arrives, so callers must wait for
     * either a started activity or an alert.
     */
    private fun query(brand: String, model: String): QueryAnnouncementActivity {
        val qa = start(QueryAnnouncementActivity::class.java)
        qa.findViewById<EditText>(R.id.qa_clpp1).setText(brand)
        qa.findViewById<EditText>(R.id.qa_clxh).setText(model)
        qa.findViewById<Button>(R.id.qa_query).performClick()
        return qa
    }

    private fun titles(detail: QueryAnnouncementDetailActivity): List<TextView> {
        // Walks MagicIndicator's own children: the first child of its first child is the strip of
        // tab titles. If the indicator lays out its views differently, these casts throw.
        val strip = (detail.findViewById<MagicIndicator>(R.id.magic_indicator).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        return (0 until strip.childCount).map { strip.getChildAt(it) as TextView }
    }

    /**
     * A title counts as selected only when its text colour is exactly black; for example, the
     * result is [true, false, false] while the first tab is current.
     */
    private fun selected(detail: QueryAnnouncementDetailActivity): List<Boolean> =
            titles(detail).map { it.currentTextColor == Color.BLACK }

    /** Taps a row as a user does and returns the detail dialog's text, closing it with its button. */
    private fun rowDialog(list: ListView, button: Int): String {
        // A new view of row 0 is passed as the clicked view, and the list's click listener
        // receives position 0 and id 0.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        idle()
        // Throws a null-pointer error if the tap opened no alert. The text is read before the
        // button closes the dialog.
        val dialog = alert()!!
        val text = texts(dialog)
        dialog.findViewById<Button>(button).performClick()
        assertTrue(!dialog.isShowing)
        return text
    }

    /**
     * Sends one drag at half height from 90% to 10% of the width: eight moves 10 ms apart, then
     * the release at 90 ms. With a width of 480, the moves run 384, 336, … down to 48, which is
     * fast and far enough for the pager to go to the next page.
     */
    private fun swipeLeft(pager: ViewPager) {
        val y = pager.height / 2f
        val t = SystemClock.uptimeMillis()
        fun ev(action: Int, x: Float, dt: Long) = MotionEvent.obtain(t, t + dt, action, x, y, 0)
        pager.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, pager.width * 0.9f, 0))
        for (i in 1..8) pager.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, pager.width * (0.9f - 0.1f * i), 10L * i))
        pager.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, pager.width * 0.1f, 90))
        idle()
    }

    @Test
    fun announcementQueryTabsDialogsAndPhotos() {
        val qa = query("示例牌", "SL6460E")
        // peekNextStartedActivity leaves the intent in place, so next can still consume it.
        waitFor("detail screen") { shadowOf(qa).peekNextStartedActivity() != null }
        // The info parameter of the newest queryPcbParaNew call must contain the brand and model
        // as JSON pairs under clpp1 and clxh.
        val info = StandIn.calls.last { it.key == "queryPcbParaNew" }.value["info"]!!
        assertTrue(info, "\"clpp1\":\"示例牌\"" in info && "\"clxh\":\"SL6460E\"" in info)
        val detail = next(qa) as QueryAnnouncementDetailActivity
        idle()
        val pager = detail.findViewById<ViewPager>(R.id.pager)

        // There must be three tabs in this order, with the first one selected on arrival.
        assertEquals(listOf("整车公告", "底盘公告", "照片公告"), titles(detail).map { it.text.toString() })
        assertEquals(listOf(true, false, false), selected(detail))

        val veh = rowDialog(detail.findViewById(R.id.pcbVehListView), R.id.dialog_pcb_vehicle_qd)
        // Expected texts such as "1498  125" and "4600  1860  1690" mean that several values are
        // shown in one text, separated by two spaces.
        listOf("SL6460E", "SE15T", "示例汽车制造有限公司", "LVXAB12C*P*******", "方向盘", "225/60R17", "1498  125",
                "4600  1860  1690", "2  2720", "1580  1585", "2050", "1600", "2  3", "国六", "汽油", "2023-06-20")
                .forEach { assertTrue("$it in $veh", it in veh) }

        // Clicking a title makes the pager scroll; frames plays that scroll to the end before the
        // page and the strip are checked.
        titles(detail)[1].performClick()
        frames(pager)
        assertEquals(1, pager.currentItem)
        assertEquals(listOf(false, true, false), selected(detail))
        val chassis = rowDialog(detail.findViewById(R.id.pcbChassisListView), R.id.dialog_pcb_chassis_qd)
        listOf("示例市开发区一号路", "SL6460EDP", "客车底盘", "二类底盘", "SE15T", "1498  125", "2  2720",
                "1580  1585", "2050", "1450", "2023-06-20").forEach { assertTrue("$it in $chassis", it in chassis) }

        // A swipe moves to the photos, and the strip follows.
        swipeLeft(pager)
        frames(pager)
        assertEquals(2, pager.currentItem)
        assertEquals(listOf(false, false, true), selected(detail))

        val photos = detail.findViewById<ListView>(R.id.pcbPhotoListView)
        val adapter = photos.adapter as PcbPhotoListAdapter
        // Photos load in the background. The wait ends once all three rows hold a bitmap,
        // including the row whose photo does not exist.
        waitFor("all photos") { (0 until 3).all { adapter.getItem(it).zp != null } }
        // The missing photo is reported by a toast that also names its batch.
        waitToast("公告照片[ZP2023060003]不存在")
        assertTrue(toast()!!.contains("第380批"))
        // Takes the last three photo requests and sorts them, so the check holds whatever order
        // the requests went out in.
        assertEquals(listOf("ZP2023060001", "ZP2023060002", "ZP2023060003"),
                StandIn.calls.filter { it.key == "queryPcbPhotoNew" }.map { it.value["zpbh"]!! }.takeLast(3).sorted())
        // A photo that loaded keeps its decoded width. The missing photo gets the zwtp drawable
        // instead, which sameAs compares pixel by pixel.
        assertEquals(320, adapter.getItem(0).zp!!.width)
        val zwtp = BitmapFactory.decodeResource(detail.resources, R.drawable.zwtp)
        assertTrue(adapter.getItem(2).zp!!.sameAs(zwtp))
        assertTrue(!adapter.getItem(0).zp!!.sameAs(zwtp))

        // Tapping the first row's image opens it large, and the dialog's bitmap must match the
        // row's bitmap.
        photos.getChildAt(0).findViewById<ImageView>(R.id.pcbPhotoZp).performClick()
        idle()
        val big = alert()!!
        val shown = (big.findViewById<ImageView>(R.id.dialogPcbPhotoZp).drawable as BitmapDrawable).bitmap
        assertTrue(shown.sameAs(adapter.getItem(0).zp))
        big.findViewById<Button>(R.id.dialogPcbPhotoQd).performClick()
        assertTrue(!big.isShowing)
    }

    @Test
    fun failedQueryShowsItsMessage() {
        // An unknown brand gets an alert that names both brand and model, under the title 提示.
        query("无此牌", "XX 100")
        assertTrue(texts(waitAlert("未查询到公告: 无此牌 XX 100")).contains("提示"))
        click(alert()!!)
        // An empty model gets the alert asking for both brand and model.
        query("示例牌", "")
        click(waitAlert("请输入车辆品牌和车辆型号"))
        // No service at all: the app's own failure reply is not URL-encoded and still reads right.
        PrefUtil.putString("weburl", "127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        query("示例牌", "SL6460E")
        waitAlert("网络不可用,请检查或重试...")
        // The progress dialog must be gone once the failure alert shows.
        assertTrue(!progressShowing())
    }

    /** Every field of the cars and announcements travels through a Bundle into the next screen. */
    @Test
    fun entitiesSurviveTheBundleRoundTrip() {
        fun <T : Parcelable> roundTrip(item: T): T {
            // Every declared String field is set to its own name plus "-value"; for example, pl
            // becomes "pl-value". If two fields were read back in swapped order, the comparison
            // below would fail.
            val fields = item.javaClass.declaredFields.filter { it.type == String::class.java }
            fields.forEach { it.isAccessible = true; it.set(item, "${it.name}-value") }
            val parcel = Parcel.obtain()
            // The item goes through a real Bundle parcel: it is written, the parcel is rewound to
            // position 0, and the Bundle is read with the item's class loader so getParcelable can
            // find its CREATOR.
            Bundle().apply { putParcelable("x", item) }.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            val back = parcel.readBundle(item.javaClass.classLoader)!!.getParcelable<T>("x")!!
            parcel.recycle()
            // Finding more than ten fields shows that the reflection saw the properties; the
            // identity check shows the item read back is a new object built from the parcel.
            assertTrue(fields.size > 10)
            fields.forEach { assertEquals("${it.name}-value", it.get(back)) }
            assertNotEquals(System.identityHashCode(item), System.identityHashCode(back))
            return back
        }
        roundTrip(PcbVehicle())
        roundTrip(PcbChassis())
        roundTrip(VehicleInfo())
    }
}
