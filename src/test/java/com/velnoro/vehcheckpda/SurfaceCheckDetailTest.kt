/*
 * Exercises SurfaceCheckDetailActivity the way a user would: switching between the item, photo and
 * result pages, recording item results through alerts, taking photos through a simulated camera
 * app, editing extra fields in MoreEditActivity, querying the announcement, and submitting. A
 * submit uploads the photos by FTP, checks their MD5s with the service and then writes the
 * results. The helpers stand in for outside parties: shoot answers the camera intent with a real
 * JPEG and RESULT_OK, and moreEdit runs MoreEditActivity and hands its result back. Assertions
 * read StandIn's recorded writes, calls and FTP folder, along with the activity's imageItemList,
 * map and carData. Two tests check SystemUtil.getFileMD5 and BusinessUtil.getCheckTime directly.
 */
package com.velnoro.vehcheckpda

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.velnoro.vehcheckpda.activity.cyzd.MoreEditActivity
import com.velnoro.vehcheckpda.activity.cyzd.SurfaceCheckDetailActivity
import com.velnoro.vehcheckpda.entity.CheckItem
import com.velnoro.vehcheckpda.util.BitmapUtil
import com.velnoro.vehcheckpda.util.BusinessUtil
import com.velnoro.vehcheckpda.util.PrefUtil
import com.velnoro.vehcheckpda.util.SystemUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import io.mockk.mockkObject
import io.mockk.verify
import org.robolectric.Shadows.shadowOf
import standin.StandIn
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat

/** The surface check detail. */
class SurfaceCheckDetailTest : SurfaceCheckBase() {

    fun list(a: Activity, id: Int): ListView = a.findViewById(id)

    /** Every row of a list as its adapter draws it. */
    fun rows(lv: ListView): List<String> = (0 until lv.adapter.count).map { texts(lv.adapter.getView(it, null, lv)) }

    /**
     * Each slot map holds initImagePath, where the camera should write, and imagePath, the
     * processed photo, which is null while the slot is empty.
     */
    fun slot(a: SurfaceCheckDetailActivity, row: Int) = a.imageItemList!![row]

    fun photoGet(a: SurfaceCheckDetailActivity, row: Int) {
        // The photo button acts on the selected row, so the row is tapped first.
        tap(list(a, R.id.photoItemList), row)
        a.findViewById<Button>(R.id.photoGet).performClick()
        idle()
    }

    /** Plays the camera app for photo slot [row]: a real JPEG at the requested file, then RESULT_OK. */
    fun shoot(a: SurfaceCheckDetailActivity, row: Int): ByteArray {
        photoGet(a, row)
        // Takes the request off the queue, so the next call sees only intents started later.
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val file = File(slot(a, row)["initImagePath"]!!)
        // The camera gets a FileProvider URI whose path ends in the name of the slot's
        // initImagePath file.
        assertTrue(uri.authority == "com.velnoro.vehcheckpda.fileprovider" && uri.path!!.endsWith(file.name))
        // A real 64x48 JPEG at quality 90, so that the app's later processing can decode the file.
        FileOutputStream(file).use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The raw bytes are returned so the caller can show that the stored photo was changed
        // afterwards.
        val bytes = file.readBytes()
        // No data intent: with EXTRA_OUTPUT the photo is in the file, not in the result.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitFor("photo processed") { !progressShowing() }
        return bytes
    }

    fun thumb(a: SurfaceCheckDetailActivity, row: Int) = list(a, R.id.photoItemList).let {
        (it.adapter.getView(row, null, it).findViewById<ImageView>(R.id.content).drawable as BitmapDrawable?)?.bitmap
    }

    fun submit(a: SurfaceCheckDetailActivity) {
        a.findViewById<Button>(R.id.submit).performClick()
        idle()
    }

    /** Opens MoreEditActivity from the results page, edits its fields and brings its result back. */
    fun moreEdit(a: SurfaceCheckDetailActivity, title: String, values: Map<Int, String>) {
        val button = a.findViewById<Button>(R.id.checkYourSelf)
        // The button's text decides which fields MoreEditActivity shows, so the expected title is
        // checked before it is clicked.
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(title, button.text.toString())
        button.performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        val edit = start(MoreEditActivity::class.java, request.intent)
        values.forEach { (id, v) -> edit.findViewById<EditText>(id).setText(v) }
        edit.findViewById<Button>(R.id.save).performClick()
        assertTrue(edit.isFinishing)
        // Returns the edit activity's own result code and intent to the detail screen, as the
        // system would.
        shadowOf(a).receiveResult(request.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
    }

    @Test
    fun checkPhotosMoreEditAnnouncementAndSubmit() {
        signIn()
        // A fixed server time, which later checks find in the photo names and the watermark.
        val serverTime = SimpleDateFormat("yyyyMMddHHmmss").parse("20240520101010")!!.time
        val a = openDetail("F1000001", serverTime)
        // Each page is the parent of its list, so page visibility is read from these three views.
        val pages = listOf(R.id.checkItemList, R.id.photoItemList, R.id.checkResultList).map { list(a, it).parent as View }
        listOf(R.id.photoItemBtn to 1, R.id.checkResultBtn to 2, R.id.checkItemBtn to 0).forEach { (button, page) ->
            a.findViewById<View>(button).performClick()
            // After each tab press exactly one page is visible; the last press also checks going
            // back to the first page.
            assertEquals(listOf(0, 1, 2).map { it == page }, pages.map { it.visibility == View.VISIBLE })
        }

        // item rows: everything but photos and measures; a tap records the result for that row
        val items = list(a, R.id.checkItemList)
        // Photo and measure items do not appear on the item page, which leaves 8 rows.
        assertEquals(8, items.adapter.count)
        tap(items, 5)
        alert()!!.findViewById<Button>(R.id.no).performClick()
        tap(items, 6)
        alert()!!.findViewById<Button>(R.id.normal).performClick()
        idle()
        // Item rows carry an extra empty line between name and result; rows 5 and 6 take the
        // results just chosen.
        assertEquals(listOf("轮胎完好情况\n\n不合格\n", "安全带\n\n正常\n"), rows(items).subList(5, 7))
        // The result page shows the same results as name and value only; row 0 already holds a
        // value from the loaded items.
        assertEquals(listOf("号牌号码\n合格\n", "轮胎完好情况\n不合格\n", "安全带\n正常\n"), rows(list(a, R.id.checkResultList)).slice(listOf(0, 5, 6)))

        // photo rows from the zp item; view without a photo
        val photos = list(a, R.id.photoItemList)
        assertEquals(listOf("车辆左前方斜视45度照片\n", "车辆右后方斜视45度照片\n", "车辆识别代号照片\n", "车辆铭牌照片\n"), rows(photos))
        tap(photos, 0)
        a.findViewById<Button>(R.id.photoCheck).performClick()
        // Viewing an empty slot only shows a toast; no viewer is started.
        assertEquals("当前位置无照片!", toast())

        // the camera: renamed to server time, watermarked, then shown
        assertNull(thumb(a, 0))
        // mockkObject with no stubs keeps BitmapUtil's real methods running but records the calls
        // for verify.
        mockkObject(BitmapUtil)
        val taken = (0..3).map { shoot(a, it) }
        (0..3).forEach { row ->
            val f = File(slot(a, row)["imagePath"]!!)
            // The name is built from the server time (any seconds), the flow number and a per-slot
            // code.
            assertTrue(f.name, f.name.matches(Regex("202405201010\\d\\d_F1000001_011${listOf(1, 2, 3, 5)[row]}\\.jpg")))
            // The camera file is gone after the rename.
            assertFalse(File(slot(a, row)["initImagePath"]!!).exists())
            // The bytes differ from what the camera wrote, so the watermark was drawn into the
            // file.
            assertFalse("watermarked", taken[row].contentEquals(f.readBytes()))
            assertNotNull(thumb(a, row))
            // The watermark text begins with the server date and time, down to the minute.
            verify { BitmapUtil.waterMark(f.path, match { it.startsWith("2024年05月20日 10时10分") }) }
        }
        // retake over a photo, then cancel the camera: the slot is empty again
        photoGet(a, 3)
        // Taking a photo over an existing one asks first; confirming starts the camera again.
        click(waitAlert("当前位置已存在照片，继续拍照将会覆盖!"))
        val retake = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(retake.intent, Activity.RESULT_CANCELED, null)
        idle()
        // Cancelling a retake empties the slot instead of keeping the old photo, so it is shot
        // again before submitting.
        assertNull(slot(a, 3)["imagePath"])
        assertNull(thumb(a, 3))
        shoot(a, 3)
        // view a photo
        tap(photos, 2)
        a.findViewById<Button>(R.id.photoCheck).performClick()
        shadowOf(a).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("image/*", it.type)
            assertTrue(it.data!!.path!!.endsWith(File(slot(a, 2)["imagePath"]!!).name))
        }

        // 人工检测项 through MoreEditActivity
        moreEdit(a, "人工检测项", mapOf(R.id.carLength to "4600", R.id.carWidth to "1860", R.id.carHeight to "1690",
                R.id.carQuality to "1600", R.id.advise to "无"))
        // The entered measures and advice appear on the result page under their item names.
        assertTrue(rows(list(a, R.id.checkResultList)).containsAll(listOf("车外廓长(mm)\n4600\n", "整备质量(kg)\n1600\n", "检验员建议\n无\n")))

        // announcement query for this car (jylb 00)
        a.findViewById<View>(R.id.lookAnnouncement).let { assertEquals(View.VISIBLE, it.visibility); it.performClick() }
        // The query first asks for confirmation, showing the car's model.
        click(waitAlert("车辆型号:SL6460E"))
        waitFor("announcement query") { callsOf("queryPcbParaNew").isNotEmpty() && !progressShowing() }
        // The query info holds exactly the brand and model, as JSON.
        assertEquals(mapOf("clpp1" to "示例牌", "clxh" to "SL6460E"), Gson().fromJson(callsOf("queryPcbParaNew").last()["info"], Map::class.java))
        assertNotNull(shadowOf(a).nextStartedActivity)

        // back asks first
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // The negative button keeps the screen open.
        click(waitAlert("查验信息尚未提交，确认退出吗？"), DialogInterface.BUTTON_NEGATIVE)
        assertFalse(a.isFinishing)

        // submit: FTP upload, MD5 check, results
        val writes = StandIn.writes.size
        submit(a)
        val done = waitAlert("外检数据提交成功")
        val folder = StandIn.photoFolder("F1000001")!!
        val names = (0..3).map { File(slot(a, it)["imagePath"]!!).name }
        names.forEach { assertTrue(it, File(folder, it).isFile) }
        // The MD5 check is sent one entry per uploaded photo, keyed by file name.
        assertEquals(names.toSet(), JsonParser.parseString(callsOf("verifyPhotoMd5").last()["json"]).asJsonObject.keySet())
        val info = Gson().fromJson(StandIn.writes.drop(writes).single { it.key == "writeVehOutInspectResultNew" }.value["info"], Map::class.java)
        // Traced from the earlier taps: the tyre row marked no is sent as "2", the seat belt
        // marked normal as "0", untouched plain items as "1"; measures and advice go as typed, and
        // inspector fields come from sign-in.
        assertEquals(mapOf("jylsh" to "F1000001", "hphm" to "1", "cllx" to "1", "clpp" to "1", "clsbdh" to "1", "csys" to "1",
                "ltgg" to "2", "aqd" to "0", "mhq" to "1", "cwkc" to "4600", "cwkk" to "1860", "cwkg" to "1690", "zbzl" to "1600",
                "jyyjy" to "无", "wgjcjyy" to "张明", "wgjcjyysfzh" to "320102198001011234", "cdh" to "1"), info)
        click(done)
        assertTrue(a.isFinishing)
        // A successful submit deletes the local photo folder.
        assertFalse(a.imageDir!!.exists())
    }

    @Test
    fun terminalPhotosReadyRuleAndFtpFailure() {
        signIn()
        val a = openDetail("F1000002")
        submit(a)
        // Submitting with slots missing lists their names and sends nothing.
        waitAlert("以下照片未拍摄完全:\n[车辆左前方斜视45度照片, 车辆右后方斜视45度照片, 车辆识别代号照片]")

        // the two 45-degree slots ask the lane terminal; a second press offers a retake
        tap(list(a, R.id.photoItemList), 0)
        // The first two slots send a command instead of opening the camera, which this label
        // marks.
        assertEquals("发送指令", a.findViewById<Button>(R.id.photoGet).text.toString())
        val writes = StandIn.writes.size
        photoGet(a, 0)
        waitToast("抓拍指令")
        photoGet(a, 1)
        waitFor("terminal") { StandIn.writes.size == writes + 2 && !progressShowing() }
        // One write per slot, with flag "1" for slot 0 and "2" for slot 1, both carrying the flow
        // number.
        assertEquals(listOf("1", "2"), StandIn.writes.drop(writes).map { it.value["flag"] })
        assertEquals("F1000002", StandIn.writes.last().value["jylsh"])
        // Drains every queued start-for-result and finds no camera intent.
        assertTrue(generateSequence { shadowOf(a).nextStartedActivityForResult }.none { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE })
        tap(list(a, R.id.photoItemList), 0)
        // Once a command is sent the slot counts as taken; pressing again asks before resending
        // flag "1".
        assertEquals("重新发送", a.findViewById<Button>(R.id.photoGet).text.toString())
        a.findViewById<Button>(R.id.photoGet).performClick()
        click(waitAlert("当前位置调用系统拍照已经成功，是否重拍?"))
        waitFor("retake") { StandIn.writes.size == writes + 3 && !progressShowing() }
        assertEquals("1", StandIn.writes.last().value["flag"])

        submit(a)
        // The slots filled by the terminal now pass the check, so only the third photo is still
        // missing.
        waitAlert("以下照片未拍摄完全:\n[车辆识别代号照片]")
        shoot(a, 2)

        // FTP unreachable: its message is shown and nothing is verified
        PrefUtil.putString("ftpPort", "2199")
        val verifies = callsOf("verifyPhotoMd5").size
        submit(a)
        waitAlert("Connection refused")
        // No MD5 check is sent after a failed upload.
        assertEquals(verifies, callsOf("verifyPhotoMd5").size)
    }

    @Test
    fun minimumTimeRemarkFtpPathAndServiceFailure() {
        signIn()
        val a = openDetail("F1000003")
        // The announcement button is hidden for this car.
        assertEquals(View.GONE, a.findViewById<View>(R.id.lookAnnouncement).visibility)
        shoot(a, 0)
        shoot(a, 1)

        // minimum check time, when the service turns it on
        PrefUtil.putString("zdjysjsfqy", "1")
        submit(a)
        assertTrue(toast()!!, toast()!!.startsWith("外观检验时间不能小于[240]秒,当前检验时间["))
        PrefUtil.putString("zdjysjsfqy", "0")

        // 备注 through MoreEditActivity
        moreEdit(a, "备注", mapOf(R.id.advise to "左后灯罩破损"))
        assertTrue(rows(list(a, R.id.checkResultList)).contains("备注\n左后灯罩破损\n"))

        // wjzpwz outside the configured FTP host
        val wjzpwz = a.carData!!.wjzpwz!!
        // A host that differs from the configured FTP host is refused before any upload; the
        // original value is restored afterwards.
        a.carData!!.wjzpwz = "ftp://10.0.0.9/wjzp/F1000003"
        submit(a)
        click(waitAlert("外检照片FTP地址有误,请检查!"))
        a.carData!!.wjzpwz = wjzpwz

        // the service refuses the results: its message is shown, the screen stays
        PrefUtil.putString("wgjcjyy", "")
        submit(a)
        click(waitAlert("外检数据提交失败:\n[0]:缺少查验员"))
        assertFalse(a.isFinishing)

        // a photo check reply that is no JSON, or has no code, ends the wait with its error
        garbled("verifyPhotoMd5")
        submit(a)
        click(waitAlert("BEGIN_OBJECT"))
        assertFalse(progressShowing())
        // A JSON reply without a code shows the code as null, with the message.
        garbled("verifyPhotoMd5", reply = "{\"msg\":\"校验服务忙\"}")
        submit(a)
        click(waitAlert("验证异常:\n[null]:校验服务忙"))
        assertFalse(progressShowing())

        // back, confirmed: leaves and drops the photos
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // The default positive button leaves and deletes the photo folder.
        click(waitAlert("查验信息尚未提交，确认退出吗？"))
        assertTrue(a.isFinishing)
        assertFalse(a.imageDir!!.exists())
    }

    /** Rule: a photo's MD5 is all 32 hex digits, leading zeros too, as the service compares it. */
    @Test
    fun photoMd5KeepsLeadingZeros() {
        val file = File.createTempFile("photo", ".jpg")
        val md5 = generateSequence(0) { it + 1 }.map { "photo$it".toByteArray() }
                .map { it to MessageDigest.getInstance("MD5").digest(it) }.first { it.second[0] == 0.toByte() }
        file.writeBytes(md5.first)
        assertEquals(md5.second.joinToString("") { "%02x".format(it) }, SystemUtil.getFileMD5(file))
    }

    @Test
    fun minimumCheckTimeTable() {
        signIn()
        // With the setting off, every combination gives 0.
        assertEquals(0L, BusinessUtil.getCheckTime("K33", "A", "F1"))
        PrefUtil.putString("zdjysjsfqy", "1")
        // Each entry is cllx/syxz, and the text "null" becomes a real null.
        val table = listOf("K33/A", "K41/A", "K33/F", "H21/F", "M21/A", "N11/A", "null/A", "K33/null").map { v ->
            val (cllx, syxz) = v.split("/").map { it.takeUnless { it == "null" } }
            // One column per third argument, with milliseconds divided down to seconds.
            listOf("C1", "F1", "DC", "R1").joinToString(",") { "${BusinessUtil.getCheckTime(cllx, syxz, it) / 1000}" }
        }
        // For example, K33/F gives 100, 240, 60 and 0; a null cllx or syxz gives 0 everywhere, and
        // the R1 column is 0 in every row.
        assertEquals(listOf("40,120,60,0", "40,120,60,0", "100,240,60,0", "100,240,60,0", "90,90,90,0", "90,90,90,0", "0,0,0,0", "0,0,0,0"), table)
    }

    @Test
    fun itemRowResultGoesToItsOwnItem() {
        signIn()
        // items in another order than usual: photos and measures ahead of the plain items
        val items = listOf(CheckItem("zp", "0113", "车辆识别代号照片"), CheckItem("cwkc", "车外廓长(mm)"),
                CheckItem("hphm", "号牌号码", "苏A10001"), CheckItem("aqd", "安全带"), CheckItem("jyyjy", "检验员建议"))
        val car = cars(openList()).first { it.jylsh == "F1000001" }
        // Builds the Bundle directly, so the item list and its order come from this test rather
        // than from the service.
        val a = start(SurfaceCheckDetailActivity::class.java, Intent(app, SurfaceCheckDetailActivity::class.java).putExtra("data", Bundle().apply {
            putString("sfqyqhpz", "0")
            putLong("serverTime", serverNow())
            putLong("serverPdaTime", SystemClock.elapsedRealtime())
            putParcelable("carData", car)
            putParcelableArray("itemList", items.toTypedArray())
        }))
        val rows = list(a, R.id.checkItemList)
        // Photo, measure and advice items are left out, so only two rows remain.
        assertEquals(listOf("号牌号码", "安全带"), rows(rows).map { it.substringBefore("\n") })
        tap(rows, 1)
        alert()!!.findViewById<Button>(R.id.no).performClick()
        idle()
        // The result goes under the row's own item code; if it went by position in the full list
        // it would land on cwkc.
        assertEquals("不合格", a.map!!["aqd"])
        assertNull(a.map!!["cwkc"])
        // The result page keeps the item order, leaves out photos and shows empty values for
        // untouched items.
        assertEquals(listOf("车外廓长(mm)\n\n", "号牌号码\n合格\n", "安全带\n不合格\n", "检验员建议\n\n"), rows(list(a, R.id.checkResultList)))
    }
}
