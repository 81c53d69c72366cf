/*
 * Exercises the reshoot flow from CybpActivity's list into CybpDetailActivity. It covers listing
 * and drawer search through reqWgbpclListNew, photos taken through a simulated camera result, and
 * submission, which uploads to StandIn's FTP folder and then writes back through
 * reqWriteReshootPhotosNew. openList starts the list with a server time of today 10:10:10, and
 * photo names and watermark texts are checked against that time. openDetail and takePhoto chain
 * the steps the tests reuse: pick a row, confirm, select a slot, press the photo button, write a
 * JPEG where the app asked and deliver the camera result. Failure cases break weburl or the FTP
 * settings, or garble replies, and check the message each one shows.
 */
package com.velnoro.vehcheckpda

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import com.velnoro.vehcheckpda.activity.cyzd.CybpActivity
import com.velnoro.vehcheckpda.activity.cyzd.CybpDetailActivity
import com.velnoro.vehcheckpda.util.PrefUtil
import com.velnoro.vehcheckpda.util.SystemUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import io.mockk.mockkObject
import io.mockk.verify
import com.velnoro.vehcheckpda.util.BitmapUtil
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.StandIn
import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

/** Reshoot list, search, photos, FTP upload and write-back. */
class ReshootTest : AppTest() {
    /** Today 10:10:10 as the server tells it (the device clock is not the server's). */
    private val serverTime = LocalDate.now().atTime(10, 10, 10).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Before
    fun settings() = SystemUtil.initData()   // what the login screen leaves in the preferences

    private fun openList(): CybpActivity {
        val data = Bundle().apply {
            // Both values travel in the "data" bundle as the menu passes them. The photo names and
            // watermarks checked later start from serverTime.
            putLong("serverTime", serverTime)
            putLong("serverPdaTime", SystemClock.elapsedRealtime())
        }
        return start(CybpActivity::class.java, Intent().putExtra("data", data))
    }

    /**
     * Renders every row and joins the texts of each one, so checks can search the whole list as
     * one string.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).joinToString("\n") {
        texts(list.adapter.getView(it, null, list))
    }

    private fun tap(list: ListView, position: Int) {
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        // Idles the main looper after the click, so dialogs posted by it are showing when the
        // caller looks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Parameters of the most recent recorded call to op; last throws when that operation was never
     * called.
     */
    private fun lastCall(op: String) = StandIn.calls.last { it.key == op }.value

    /** From the list to the detail screen of the car whose VIN ends in [tail]. */
    private fun openDetail(tail: String = "660001"): CybpDetailActivity {
        val cybp = openList()
        val list = cybp.findViewById<ListView>(R.id.vehicleList)
        waitFor("reshoot list") { list.adapter.count == 2 }
        // Waits for both rows, taps the one whose texts contain the VIN tail, confirms the alert
        // and returns the screen it starts.
        tap(list, (0 until 2).first { tail in texts(list.adapter.getView(it, null, list)) })
        click(waitAlert("确定补拍这辆车?"))
        return next(cybp) as CybpDetailActivity
    }

    /**
     * Bytes of the last JPEG the simulated camera wrote, kept to show the app later rewrites that
     * file.
     */
    private var sent = ByteArray(0)

    /** Plays the camera for the selected slot: writes a real JPEG where the app asked and returns OK. */
    private fun takePhoto(detail: CybpDetailActivity, result: Int = Activity.RESULT_OK): String {
        detail.findViewById<Button>(R.id.cybpPhotoGet).performClick()
        val camera = shadowOf(detail).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The app must ask for ACTION_IMAGE_CAPTURE with a content: URI as EXTRA_OUTPUT. The
        // simulated camera skips that URI and writes straight to the slot's initImagePath.
        assertEquals("content", (camera.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT))!!.scheme)
        // currentImageId is the selected slot, so a slot must be tapped before this helper runs,
        // or the !! throws.
        val path = detail.imageItemList!![detail.currentImageId!!]["initImagePath"]!!
        // On a cancelled result no file is written, so the slot has nothing to process.
        if (result == Activity.RESULT_OK) File(path).outputStream().use {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                    .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        if (result == Activity.RESULT_OK) sent = File(path).readBytes()
        // The result data is null because a capture with EXTRA_OUTPUT delivers the picture only
        // through the output file.
        shadowOf(detail).receiveResult(camera.intent, result, null)
        waitFor("photo processed") { !progressShowing() }
        return path
    }

    @Test
    fun reshootListSearchPhotosAndSubmit() {
        val cybp = openList()
        val list = cybp.findViewById<ListView>(R.id.vehicleList)
        waitFor("reshoot list") { list.adapter.count == 2 }
        assertTrue(rows(list).contains("苏A70001") && rows(list).contains("右后方照片角度不符"))
        // The first list load sends no dlrq.
        assertNull(lastCall("reqWgbpclListNew")["dlrq"])

        // Drawer search: by today's date (the server's) and the VIN tail.
        val drawer = cybp.findViewById<DrawerLayout>(R.id.drawer)
        drawer.openDrawer(Gravity.START, false)
        // The switch turns on the date filter, and search_today fills today's date. The search
        // then sends dlrq as today's ISO date together with the typed clsbdh.
        cybp.findViewById<Switch>(R.id.search_switch).performClick()
        cybp.findViewById<Button>(R.id.search_today).performClick()
        cybp.findViewById<EditText>(R.id.search_clsbdh).setText("660001")
        cybp.findViewById<Button>(R.id.search).performClick()
        waitFor("search result") { list.adapter.count == 1 && !progressShowing() }
        assertEquals(mapOf("dlrq" to LocalDate.now().toString(), "clsbdh" to "660001"), lastCall("reqWgbpclListNew"))
        // Lets the drawer's closing run over frames; a search that found rows shuts the drawer.
        frames(drawer)
        assertFalse(drawer.isDrawerOpen(Gravity.START))

        tap(list, 0)
        click(waitAlert("确定补拍这辆车?"))
        val detail = next(cybp) as CybpDetailActivity
        val slots = detail.findViewById<ListView>(R.id.cybpItemList)
        // The slot rows render with blank lines between them, so doubled newlines are squeezed
        // before the two slot names are compared.
        assertEquals("车辆左前方斜视45度照片\n车辆识别代号照片", rows(slots).replace("\n\n", "\n").trim())

        // Nothing taken yet: submit lists what may be taken.
        detail.findViewById<Button>(R.id.cybpPhotoSubmit).performClick()
        val none = texts(waitAlert("请至少拍摄以下照片中的一张"))
        assertTrue(none, "车辆左前方斜视45度照片" in none && "车辆识别代号照片" in none)
        click(alert()!!)

        tap(slots, 1)
        // Slot 1 has no photo yet, so checking it only shows a toast.
        detail.findViewById<Button>(R.id.cybpPhotoCheck).performClick()
        waitToast("当前位置无照片!")
        // mockkObject keeps BitmapUtil's real behaviour, so the photo is still marked while verify
        // can see the waterMark call.
        mockkObject(BitmapUtil)
        takePhoto(detail)
        val taken = File(detail.imageItemList!![1]["imagePath"]!!)
        val stamp = SimpleDateFormat("yyyyMMddHHmm").format(Date(serverTime))
        // The name is serverTime to the minute followed by _BP000001_0113.jpg. For 10:10:10 today
        // it starts with today's yyyyMMdd and then 1010.
        assertTrue(taken.name, taken.name.startsWith(stamp) && taken.name.endsWith("_BP000001_0113.jpg"))
        assertEquals(1, taken.parentFile!!.listFiles()!!.size)   // renamed, not copied
        val marked = BitmapFactory.decodeFile(taken.path)
        assertEquals(640, marked.width)
        // Stamped with the server's capture time and written back as a new JPEG.
        val shown = SimpleDateFormat("yyyy年MM月dd日 HH时mm分").format(Date(serverTime))
        // waterMark gets the file path and a text that begins with serverTime written as
        // yyyy年MM月dd日 HH时mm分.
        verify { BitmapUtil.waterMark(taken.path, match { it.startsWith(shown) }) }
        // The bytes differ from what the camera wrote while the width stays 640, so the marked
        // picture replaced the file at full size.
        assertFalse(taken.readBytes().contentEquals(sent))
        assertEquals(640, BitmapFactory.decodeFile(taken.path).width)

        detail.findViewById<Button>(R.id.cybpPhotoCheck).performClick()
        // With a photo present, checking the slot opens an image viewer instead of the toast.
        val view = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("image/*", view.type)

        detail.findViewById<Button>(R.id.cybpPhotoSubmit).performClick()
        val done = waitAlert("查验补拍数据提交成功")
        // The upload lands in StandIn's folder for BP000001 under the same name and with identical
        // bytes.
        val uploaded = File(StandIn.photoFolder("BP000001"), taken.name)
        assertTrue(uploaded.isFile)
        assertTrue(uploaded.readBytes().contentEquals(taken.readBytes()))
        val write = StandIn.writes.last()
        assertEquals("reqWriteReshootPhotosNew", write.key)
        // The write-back JSON names the uploaded file in bpzp.
        assertTrue(write.value["json"]!!, write.value["json"]!!.contains("\"bpzp\":\"${taken.name}\""))
        // A missing or hidden negative button both count as no second choice on the success alert.
        assertNull(done.getButton(DialogInterface.BUTTON_NEGATIVE)?.takeIf { it.visibility == android.view.View.VISIBLE })
        click(done)
        assertTrue(detail.isFinishing)
        // Closing the success alert finishes the screen and deletes the folder that held the
        // photo.
        assertFalse(taken.parentFile!!.exists())
    }

    @Test
    fun failedSearchOrRefreshShowsItsCode() {
        val cybp = openList()
        val list = cybp.findViewById<ListView>(R.id.vehicleList)
        waitFor("reshoot list") { list.adapter.count == 2 }
        val drawer = cybp.findViewById<DrawerLayout>(R.id.drawer)
        drawer.openDrawer(Gravity.START, false)
        cybp.findViewById<EditText>(R.id.search_clsbdh).setText("999999")
        cybp.findViewById<Button>(R.id.search).performClick()
        // 999999 matches nothing: the reply has code 0, the list empties and the drawer stays open
        // for another search.
        waitToast("[0]:暂无符合条件的补拍车辆")
        assertEquals(0, list.adapter.count)
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        assertNull(lastCall("reqWgbpclListNew")["dlrq"])   // date switch off: no date sent

        // A refresh with the service gone ends as a failed refresh.
        PrefUtil.putString("weburl", "127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val refresh = cybp.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refresh.autoRefresh()
        waitToast("[-9]:网络不可用")
        // The refresh must have stopped and must not be marked as successful.
        assertFalse(refresh.isRefreshing || refresh.lastRefreshSucceeded)
    }

    /** A reply that is no JSON ends the wait with its error: list search, refresh and submit. */
    @Test
    fun garbledRepliesEndTheWaitWithTheirError() {
        val cybp = openList()
        val list = cybp.findViewById<ListView>(R.id.vehicleList)
        waitFor("reshoot list") { list.adapter.count == 2 }
        tap(list, 0)
        click(waitAlert("确定补拍这辆车?"))
        val detail = next(cybp) as CybpDetailActivity
        // The detail screen is opened before garbling, so only the later list and write-back calls
        // get unreadable replies.
        garbled("reqWgbpclListNew", "reqWriteReshootPhotosNew")

        garbledSearchAndRefresh(cybp)

        tap(detail.findViewById(R.id.cybpItemList), 0)
        takePhoto(detail)
        detail.findViewById<Button>(R.id.cybpPhotoSubmit).performClick()
        waitAlert("BEGIN_OBJECT")
        // The failed write-back leaves the progress dialog closed and the detail screen open.
        assertFalse(progressShowing() || detail.isFinishing)
    }

    @Test
    fun cancelledOrRetakenPhotosAndBackKey() {
        val detail = openDetail("660002")
        val slots = detail.findViewById<ListView>(R.id.cybpItemList)
        // The car ending 660002 has a single slot.
        assertEquals(1, slots.adapter.count)
        tap(slots, 0)
        takePhoto(detail, Activity.RESULT_CANCELED)
        // A cancelled capture leaves imagePath unset.
        assertNull(detail.imageItemList!![0]["imagePath"])

        // takePhoto returns the path the camera wrote. After processing, the slot points to a
        // renamed file and the camera path no longer exists.
        val cameraFile = File(takePhoto(detail))
        assertTrue(File(detail.imageItemList!![0]["imagePath"]!!).isFile)
        assertFalse(cameraFile.exists())   // renamed to the server time
        // A second shot on the same slot asks first; going on empties the slot.
        detail.findViewById<Button>(R.id.cybpPhotoGet).performClick()
        click(waitAlert("当前位置已存在照片，继续拍照将会覆盖!"))
        // Confirming the overwrite empties the slot before the camera is started again.
        assertNull(detail.imageItemList!![0]["imagePath"])
        assertNotNull(shadowOf(detail).nextStartedActivityForResult)

        // onKeyDown reports back as handled while photos are unsubmitted. The negative choice
        // keeps the screen, and the positive choice finishes it and deletes imageDir.
        assertTrue(detail.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        click(waitAlert("查验补拍数据尚未提交，确认退出吗？"), DialogInterface.BUTTON_NEGATIVE)
        assertFalse(detail.isFinishing)
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        click(waitAlert("查验补拍数据尚未提交，确认退出吗？"))
        assertTrue(detail.isFinishing)
        assertFalse(detail.imageDir!!.exists())
    }

    @Test
    fun uploadFailuresShowTheirMessage() {
        val detail = openDetail()
        tap(detail.findViewById(R.id.cybpItemList), 0)
        takePhoto(detail)
        // Write-backs counted before the failing submits, to show that neither failure reaches the
        // write-back.
        val writes = StandIn.writes.size

        // The FTP server is not where the settings say.
        val closed = ServerSocket(0).use { it.localPort }
        PrefUtil.putString("ftpPort", closed.toString())
        detail.findViewById<Button>(R.id.cybpPhotoSubmit).performClick()
        // The refused connection's own message is shown in the alert.
        click(waitAlert("Connection refused"))

        // The car's photo folder lies on another FTP host than the settings name.
        PrefUtil.putString("ftpPort", StandIn.FTP_PORT.toString())
        PrefUtil.putString("ftpUrl", "192.0.2.1")
        detail.findViewById<Button>(R.id.cybpPhotoSubmit).performClick()
        waitAlert("外检照片FTP地址有误,请检查!")
        // The address alert stops the submit before any write-back, and the screen stays open.
        assertEquals(writes, StandIn.writes.size)
        assertFalse(detail.isFinishing)
    }
}
