/*
 * Drives the detail screen for one vehicle's exterior inspection. It reads the vehicle, its check
 * items and two clock readings from the launching intent, and splits the items into three stacked
 * pages: manual check rows, required photos and results. Photo slots come from the single "zp"
 * item and are kept as string maps that record paths and system-call state; a captured photo is
 * renamed with an estimated server timestamp and then processed in the background. Results are
 * kept in one shared map keyed by item code, which the list adapters and the MoreEditActivity
 * result write into and which finalSubmit turns into numeric codes for the vehicle check service.
 * The photo buttons act on currentImageId, which is set only when a photo row is tapped.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.support.design.widget.FloatingActionButton
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Toast

import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.adapter.CheckImageListAdapter
import com.velnoro.vehcheckpda.adapter.CheckItemListAdapter
import com.velnoro.vehcheckpda.adapter.CheckResultListAdapter
import com.velnoro.vehcheckpda.base.BaseActivity
import com.velnoro.vehcheckpda.entity.CheckItem
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.VehicleInfo
import com.velnoro.vehcheckpda.util.DateUtil
import com.velnoro.vehcheckpda.util.PrefUtil
import com.velnoro.vehcheckpda.util.SystemUtil
import com.velnoro.vehcheckpda.util.WebServiceUtil
import com.google.gson.Gson

import java.io.File

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.textColor

class SurfaceCheckDetailActivity : BaseActivity() {
    internal var carData: VehicleInfo? = null
    /**
     * Raw items from the intent; each element is cast to CheckItem, and the last element's name
     * decides whether the checkYourSelf button is shown.
     */
    internal var itemList: Array<Parcelable>? = null
    /**
     * When it equals "1", the two 45-degree photo slots are marked as system-call photos instead
     * of ordinary camera shots.
     */
    private var sfqyqhpz: String? = null
    /**
     * Server time and the device's elapsed-realtime reading, taken as a pair; their difference
     * turns a later elapsedRealtime into an estimated server time.
     */
    private var serverTime: Long? = null
    private var serverPdaTime: Long? = null
    internal var progressDialog: ProgressDialog? = null
    internal var imageDir: File? = null
    /**
     * Every non-"zp" item, in order; finalSubmit sends one entry per item, using its value from
     * map.
     */
    private var checkResultList: ArrayList<CheckItem>? = null
    /**
     * One map per photo slot with keys itemName and itemValue, and optionally imagePath,
     * initImagePath, systemcall, type and iscallsystemok.
     */
    internal var imageItemList: ArrayList<HashMap<String, String>>? = null
    /**
     * Serialized to JSON and sent together with jylsh by verifyPhotoMd5FromServer.
     */
    internal var imageItemMd5Map: HashMap<String, String>? = null
    internal var checkResultListAdapter: CheckResultListAdapter? = null
    internal var imageItemListAdapter: CheckImageListAdapter? = null
    /**
     * Shared result values keyed by item code; the adapters, the MoreEditActivity result and
     * finalSubmit all use this same instance.
     */
    internal var map: HashMap<String, String>? = null
    /**
     * Index into imageItemList of the last tapped photo row, read by the photo buttons and by the
     * capture result.
     */
    internal var currentImageId: Int? = null
    /**
     * The two request codes are told apart in onActivityResult, and the capture branch is tested
     * first.
     */
    internal var captureRequestCode: Int = 0
    private val moreEditRequestCode: Int = 1
    /**
     * Compared with the last item's name and with the checkYourSelf button text to choose which
     * extra fields MoreEditActivity edits.
     */
    private val flagNew = "人工检测项"
    private val flagOld = "备注"
    private val advice = "检验员建议"
    private var colorBlue: Int? = null
    private var colorWhite: Int? = null
    private var colorBlack: Int? = null
    /**
     * Localized answer labels; finalSubmit maps them to "1", "2" and "0".
     */
    internal var yes: String? = null
    internal var no: String? = null
    internal var normal: String? = null
    internal val checkTime = System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_surface_check_detail)

        colorBlue = this.resources.getColor(R.color.blue)
        colorWhite = this.resources.getColor(R.color.white)
        colorBlack = this.resources.getColor(R.color.black)

        // Bundle.getLong yields 0 for an absent key, which would shift every photo timestamp.
        val bundle = intent.getBundleExtra("data")
        carData = bundle.getParcelable("carData")
        itemList = bundle.getParcelableArray("itemList")
        sfqyqhpz = bundle.getString("sfqyqhpz")
        serverTime = bundle.getLong("serverTime")
        serverPdaTime = bundle.getLong("serverPdaTime")

        yes = getString(R.string.yes)
        no = getString(R.string.no)
        normal = getString(R.string.normal)

        initGui()

        // carData and its jylsh must be non-null here; photos are stored in a directory tied to
        // that serial.
        imageDir = SystemUtil.initImageDir(carData!!.jylsh!!)
    }

    @SuppressLint("InflateParams")
    private fun initGui() {
        // Created once and dismissed at once, so later steps can just set a message and show it
        // again.
        progressDialog = indeterminateProgressDialog("", null, initGuiDialogInit).apply { dismiss() }

        val checkItemView = layoutInflater.inflate(R.layout.checkitem_page, null)
        val photoItemView = layoutInflater.inflate(R.layout.photoitem_page, null)
        val checkResultView = layoutInflater.inflate(R.layout.checkresult_page, null)

        checkItemView.visibility = View.VISIBLE
        photoItemView.visibility = View.GONE
        checkResultView.visibility = View.GONE

        // The announcement button is shown only when jylb is "00".
        if ("00" == carData!!.jylb) {
            checkItemView.findViewById<FloatingActionButton>(R.id.lookAnnouncement).apply {
                visibility = View.VISIBLE
                findViewById<FloatingActionButton>(R.id.lookAnnouncement).setOnClickListener(lookAnnouncementClick())
            }
        }

        // All three pages share the same parent; the radio buttons below only swap their
        // visibility and text colors.
        findViewById<RelativeLayout>(R.id.mainLayout).addView(checkItemView)
        findViewById<RelativeLayout>(R.id.mainLayout).addView(photoItemView)
        findViewById<RelativeLayout>(R.id.mainLayout).addView(checkResultView)

        initListView(checkItemView, photoItemView, checkResultView)

        findViewById<RadioButton>(R.id.checkItemBtn).setOnClickListener {
            findViewById<RadioButton>(R.id.checkItemBtn).textColor = colorWhite!!
            findViewById<RadioButton>(R.id.photoItemBtn).textColor = colorBlack!!
            findViewById<RadioButton>(R.id.checkResultBtn).textColor = colorBlack!!

            checkItemView.visibility = View.VISIBLE
            checkResultView.visibility = View.GONE
            photoItemView.visibility = View.GONE
        }

        findViewById<RadioButton>(R.id.photoItemBtn).setOnClickListener {
            findViewById<RadioButton>(R.id.checkItemBtn).textColor = colorBlack!!
            findViewById<RadioButton>(R.id.photoItemBtn).textColor = colorWhite!!
            findViewById<RadioButton>(R.id.checkResultBtn).textColor = colorBlack!!

            photoItemView.visibility = View.VISIBLE
            checkItemView.visibility = View.GONE
            checkResultView.visibility = View.GONE
        }

        findViewById<RadioButton>(R.id.checkResultBtn).setOnClickListener {
            findViewById<RadioButton>(R.id.checkItemBtn).textColor = colorBlack!!
            findViewById<RadioButton>(R.id.photoItemBtn).textColor = colorBlack!!
            findViewById<RadioButton>(R.id.checkResultBtn).textColor = colorWhite!!

            photoItemView.visibility = View.GONE
            checkItemView.visibility = View.GONE
            checkResultView.visibility = View.VISIBLE
        }
    }

    @SuppressLint("InflateParams")
    private fun initListView(checkItemView: View, photoItemView: View, checkResultView: View) {

        imageItemMd5Map = HashMap()
        val checkItemList = ArrayList<CheckItem>()
        imageItemList = ArrayList()
        checkResultList = ArrayList()
        map = HashMap()

        itemList!!.forEach {
            val item = it as CheckItem

            when (item.itemCode) {
                "zp" -> {
                    // All photos are packed into one item, values split on "/" and names on ",";
                    // for example value "A/B" with name "n1,null" gives slots (n1, A) and ("", B).
                    // The names need at least as many parts as the values.
                    val itemValueArr = item.itemValue!!.split("/")
                    val itemNameArr = item.itemName!!.split(",")
                    itemValueArr.indices.forEach {
                        val subItem = HashMap<String, String>()
                        subItem["itemName"] = if (itemNameArr[it] == "null") "" else itemNameArr[it]
                        subItem["itemValue"] = if (itemValueArr[it] == "null") "" else itemValueArr[it]

                        // A system-call slot gets type "1" or "2" and starts with iscallsystemok
                        // "0", which also sets its button label and decides how imageIsAllReady
                        // counts it.
                        if (sfqyqhpz == "1") {
                            if (itemValueArr[it] == "车辆左前方斜视45度照片") {
                                subItem["systemcall"] = "1"
                                subItem["type"] = "1"
                                subItem["iscallsystemok"] = "0"
                            }
                            if (itemValueArr[it] == "车辆右后方斜视45度照片") {
                                subItem["systemcall"] = "1"
                                subItem["type"] = "2"
                                subItem["iscallsystemok"] = "0"
                            }
                        }

                        imageItemList!!.add(subItem)
                    }
                }
                else -> checkResultList!!.add(item)
            }

            // The listed codes are edited through MoreEditActivity or are photos; every other item
            // becomes a tappable check row whose value starts as yes.
            when (item.itemCode) {
                "cwkc", "cwkk", "cwkg", "zbzl", "jyyjy", "bz", "zp" -> {
                }
                else -> {
                    checkItemList.add(item)
                    map!![item.itemCode!!] = yes!!
                }
            }
        }

        // Only the last item decides the button; for flagOld its text is also changed, and later
        // branches compare against that text.
        if (flagOld == (itemList!![itemList!!.size - 1] as CheckItem).itemName) {
            findViewById<Button>(R.id.checkYourSelf).visibility = View.VISIBLE
            findViewById<Button>(R.id.checkYourSelf).text = flagOld
        } else if (advice == (itemList!![itemList!!.size - 1] as CheckItem).itemName) {
            findViewById<Button>(R.id.checkYourSelf).visibility = View.VISIBLE
        }

        val checkItemListView = checkItemView.findViewById<ListView>(R.id.checkItemList)
        checkItemListView.adapter = CheckItemListAdapter(checkItemList, map!!)
        checkItemListView.onItemClickListener = CheckItemClickListener(this, checkItemListView.adapter as CheckItemListAdapter)

        val photoItemListView = photoItemView.findViewById<ListView>(R.id.photoItemList)
        imageItemListAdapter = CheckImageListAdapter(imageItemList!!)
        photoItemListView.adapter = imageItemListAdapter
        photoItemListView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Tapping a row enables and colors the photo buttons and labels photoGet by state:
                // send command, resend, or take photo for a slot without iscallsystemok.
                findViewById<Button>(R.id.photoGet).isEnabled = true
                findViewById<Button>(R.id.photoCheck).isEnabled = true
                findViewById<Button>(R.id.photoSubmit).isEnabled = true
                findViewById<Button>(R.id.photoGet).textColor = colorBlue!!
                findViewById<Button>(R.id.photoCheck).textColor = colorBlue!!
                findViewById<Button>(R.id.photoSubmit).textColor = colorBlue!!

                currentImageId = position

                if (imageItemList!![currentImageId!!]["iscallsystemok"] != null) {
                    if (imageItemList!![currentImageId!!]["iscallsystemok"] == "0") {
                        findViewById<Button>(R.id.photoGet).text = "发送指令"
                    } else {
                        findViewById<Button>(R.id.photoGet).text = "重新发送"
                    }
                } else {
                    findViewById<Button>(R.id.photoGet).text = "拍照"
                }
            }
        })

        findViewById<Button>(R.id.photoGet).setOnClickListener(photoGetClick())

        findViewById<Button>(R.id.photoCheck).setOnClickListener {
            // Opens the slot's image in an external viewer with URI read and write grants, or
            // shows a toast when the slot has no photo.
            if (imageItemList!![currentImageId!!]["imagePath"] != null) {
                this@SurfaceCheckDetailActivity.startActivity(Intent().apply {
                    this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    this.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    this.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    this.action = Intent.ACTION_VIEW
                    this.setDataAndType(SystemUtil.getUri(imageItemList!![currentImageId!!]["imagePath"]!!), "image/*")
                })
            } else {
                Toast.makeText(this, "当前位置无照片!", Toast.LENGTH_LONG).show()
            }
        }

        findViewById<Button>(R.id.submit).setOnClickListener(submitClick())

        val checkResultListView = checkResultView.findViewById<ListView>(R.id.checkResultList)
        checkResultListAdapter = CheckResultListAdapter(checkResultList!!, map!!)
        checkResultListView.adapter = checkResultListAdapter

        findViewById<Button>(R.id.checkYourSelf).setOnClickListener {

            intent = Intent(this, MoreEditActivity::class.java)
            val bundle = Bundle()

            // Fields are chosen by the button text; the same comparison is repeated when the
            // result comes back, so the values return under the same keys.
            if (flagNew == findViewById<Button>(R.id.checkYourSelf).text) {
                bundle.putInt("flag", 0)
                bundle.putString("carLengthStr", map!!["cwkc"])
                bundle.putString("carWidthStr", map!!["cwkk"])
                bundle.putString("carHeightStr", map!!["cwkg"])
                bundle.putString("carQualityStr", map!!["zbzl"])
                bundle.putString("adviseStr", map!!["jyyjy"])
            } else if (flagOld == findViewById<Button>(R.id.checkYourSelf).text.toString()) {
                bundle.putInt("flag", 1)
                bundle.putString("adviseStr", map!!["bz"])
            }

            this@SurfaceCheckDetailActivity.intent.putExtra("data", bundle)
            // The reply arrives in onActivityResult under moreEditRequestCode.
            startActivityForResult(this@SurfaceCheckDetailActivity.intent, moreEditRequestCode)
        }
    }

    /**
     * A slot counts as missing when it has no imagePath, unless it is a system-call slot whose
     * iscallsystemok is no longer "0". The itemValue of each missing slot is listed in an alert,
     * and the result is true only when the list is empty.
     */
    internal fun imageIsAllReady(): Boolean {

        val alertStr = ArrayList<String?>()

        imageItemList!!.forEach {
            if (it["imagePath"] == null) {
                if (it["iscallsystemok"] != null) {
                    if (it["iscallsystemok"] == "0") {
                        alertStr.add(it["itemValue"])
                    }
                } else {
                    alertStr.add(it["itemValue"])
                }
            }
        }

        if (alertStr.isNotEmpty()) {
            alert(allReadyAlertInit(alertStr)).show()
        }

        return alertStr.isEmpty()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            captureRequestCode -> {
                // Any result other than OK drops the slot's imagePath so the slot shows as empty
                // again.
                if (resultCode != Activity.RESULT_OK) {
                    imageItemList!![currentImageId!!].remove("imagePath")
                    imageItemListAdapter!!.notifyDataSetChanged()
                } else {

                    val initFile = File(imageItemList!![currentImageId!!]["initImagePath"]!!)
                    // For example, serverTime 1,000,000, serverPdaTime 400 and an elapsedRealtime
                    // of 10,400 give 1,010,000 ms as the time to format.
                    val timestamp = DateUtil.transTimeToString(serverTime!! + SystemClock.elapsedRealtime() - serverPdaTime!!)
                    // The camera writes to initImagePath; a missing file is handled like a cancel.
                    if (initFile.exists()) {
                        // Gives "<imageDir>/<timestamp>_<jylsh>_<itemName>.jpg", and imagePath is
                        // set to this name before the rename.
                        val finalPath = "${imageDir!!.path}/${timestamp}_${carData!!.jylsh}_${imageItemList!![currentImageId!!]["itemName"]}.jpg"
                        imageItemList!![currentImageId!!]["imagePath"] = finalPath
                        initFile.renameTo(File(finalPath))

                        progressDialog!!.apply {
                            this.setMessage("图像处理中...")
                            this.show()
                        }

                        // The progress dialog is already showing while processImage runs off the
                        // main thread with the same timestamp and path.
                        doAsync {processImage(timestamp, finalPath)}
                    } else {
                        imageItemList!![currentImageId!!].remove("imagePath")
                        imageItemListAdapter!!.notifyDataSetChanged()
                    }
                }
            }

            moreEditRequestCode -> {
                if (resultCode == Activity.RESULT_OK) {
                    val bundle = data!!.getBundleExtra("data")
                    if (flagNew == findViewById<Button>(R.id.checkYourSelf).text) {
                        // Copies the edited values back into map under the keys they were sent
                        // with, then redraws the results list.
                        map!!["cwkc"] = bundle.getString("carLengthStr")
                        map!!["cwkk"] = bundle.getString("carWidthStr")
                        map!!["cwkg"] = bundle.getString("carHeightStr")
                        map!!["zbzl"] = bundle.getString("carQualityStr")
                        map!!["jyyjy"] = bundle.getString("adviseStr")
                    } else if (flagOld == findViewById<Button>(R.id.checkYourSelf).text) {
                        map!!["bz"] = bundle.getString("adviseStr")
                    }
                    checkResultListAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    private val initGuiDialogInit = NonCancelableDialog
    private fun lookAnnouncementClick() = AnnouncementClickListener(this)
    private fun photoGetClick() = CaptureClickListener(this)
    private fun submitClick() = UploadClickListener(this)
    private fun allReadyAlertInit(list: ArrayList<String?>) = ImageIncompleteAlert(list)
    private fun callSystemPhotoExitDialogInit() = ExitDialogBuilder(this)
    private fun exitAlertInit(msg: String, allOk: Boolean) = ExitAlert(this, msg, allOk)
    private fun AnkoAsyncContext<SurfaceCheckDetailActivity>.processImage(nowTime: String, path: String) =
            WaterMarkTask(this@SurfaceCheckDetailActivity, nowTime, path)(this)
    private fun AnkoAsyncContext<SurfaceCheckDetailActivity>.callSystemGetPhotoTask(type: String) =
            CallSystemGetPhotoTask(this@SurfaceCheckDetailActivity, type)(this)

    internal fun showCallSystemPhotoExitDialog() {
        alert(callSystemPhotoExitDialogInit()).show()
    }

    internal fun doCallSystemGetPhoto(type: String) {
        // Shows the progress message and then runs callSystemGetPhotoTask with the slot's type on
        // a background thread.
        progressDialog!!.apply {
            this.setMessage("调用系统拍照中...")
            this.show()
        }

        doAsync {callSystemGetPhotoTask(type)}
    }

    /**
     * Sends the MD5 map as JSON, together with jylsh, to verifyPhotoMd5 and parses the reply into
     * MsgData.
     */
    internal fun verifyPhotoMd5FromServer(): MsgData<Any> {
        val gson = Gson()
        return gson.fromJson(WebServiceUtil.getFromVehCheckService("verifyPhotoMd5",
                linkedMapOf("json" to gson.toJson(imageItemMd5Map), "jylsh" to carData!!.jylsh!!)),
                MsgData::class.java) as MsgData<Any>
    }

    /**
     * Builds a flat map holding jylsh, one translated value per result item code, and the
     * inspector name, inspector ID and lane read from preferences (empty when unset). It sends
     * this map to writeVehOutInspectResultNew.
     */
    internal fun finalSubmit(): MsgData<Any> {
        val gson = Gson()
        val dataMap = HashMap<String, String?>()

        // yes becomes "1", no becomes "2" and normal becomes "0"; null and any other text pass
        // through unchanged, such as measured lengths or advice.
        val trans = { str: String? ->
            when (str) {
                yes!! -> "1"
                no!! -> "2"
                normal!! -> "0"
                else -> str
            }
        }

        dataMap["jylsh"] = carData!!.jylsh!!
        checkResultList!!.forEach {
            dataMap[it.itemCode!!] = trans(map!![it.itemCode!!])
        }
        dataMap["wgjcjyy"] = PrefUtil.getString("wgjcjyy", "")
        dataMap["wgjcjyysfzh"] = PrefUtil.getString("wgjcjyysfzh", "")
        dataMap["cdh"] = PrefUtil.getString("sfLaneValue", "")


        return gson.fromJson(WebServiceUtil.getFromVehCheckService("writeVehOutInspectResultNew",
                linkedMapOf("info" to gson.toJson(dataMap))),
                MsgData::class.java) as MsgData<Any>
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the back key acts, by asking for confirmation; every key is reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitAlert("查验信息尚未提交，确认退出吗？")
        }
        return true//消费这一事件
    }

    /**
     * allOk is passed on to exitAlertInit together with the message.
     */
    internal fun exitAlert(msg: String, allOk: Boolean = false) {
        alert(exitAlertInit(msg, allOk)).show()
    }
}
