/*
 * Runs the chassis dynamic check screen for one vehicle. It takes the check items and the vehicle
 * from the launching intent, lists each item with a default pass result that the inspector can
 * change per row, and takes an optional inspector opinion. The entrance snap, exit snap and submit
 * steps go in order: each snap callback disables its own button and enables the next one. Submit
 * first checks a minimum elapsed time, then maps the results to codes and posts them as JSON on a
 * background thread. Back on the UI thread it either ends the detecting project or shows the
 * returned message.
 */
package com.velnoro.vehcheckpda.activity.xhkz

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.adapter.CheckItemListAdapter
import com.velnoro.vehcheckpda.base.BaseActivity
import com.velnoro.vehcheckpda.entity.ChassisSnapBean
import com.velnoro.vehcheckpda.entity.CheckItem
import com.velnoro.vehcheckpda.entity.JyxItem
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.VehicleInfo
import com.velnoro.vehcheckpda.util.BusinessUtil
import com.velnoro.vehcheckpda.util.Constants
import com.velnoro.vehcheckpda.util.PrefUtil
import com.velnoro.vehcheckpda.util.SystemUtil
import com.velnoro.vehcheckpda.util.WebServiceUtil
import com.google.gson.Gson
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.textColor
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

/**
 * 底盘动态检验条目上传界面
 */

class ChassisDynamicCheckDetailActivity : BaseActivity() {
    private var items: ArrayList<CheckItem>? = null  //当前检验项目项
    private var progressDialog: ProgressDialog? = null //提示框
    private var gson: Gson? = null //json转换实体类
    private var xzveh: VehicleInfo? = null
    private var colorGray: Int? = null //button灰色字体
    private var colorBlue: Int? = null //button蓝色字体

    /**
     * Stays empty unless the opinion dialog's confirm button is pressed, and is sent as it stands
     * in the submitted bean.
     */
    private var jyyjyString = "" //检验员结论意见

    /**
     * These display labels come from resources in onCreate. The submit mapping compares results
     * against them by value, so if two labels were equal the first matching branch would win.
     */
    private var yes: String? = null //合格 - 对应 1
    private var no: String? = null //不合格 - 对应 2
    private var normal: String? = null //正常 - 对应 0
    /**
     * Captured when the activity instance is built, so the elapsed time checked at submit counts
     * from then, not from either snap.
     */
    private val checkTime = System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chassis_dynamic_check_detail)
        // Both values are later read with !!, so the launching intent must carry items and vehicle
        // inside the "data" bundle.
        val bundle = intent.getBundleExtra("data")
        items = bundle.getParcelableArrayList("items")
        xzveh = bundle.getParcelable("vehicle")
        yes = getString(R.string.yes)
        no = getString(R.string.no)
        normal = getString(R.string.normal)
        colorGray = resources.getColor(R.color.gray)
        colorBlue = resources.getColor(R.color.blue)
        gson = Gson()

        //初始化数据
        init()
    }

    /**
     * Returns true for every key, so all key presses are consumed here. Only back shows the exit
     * confirmation.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SystemUtil.exitAlert(this, "查验信息尚未提交，确认退出吗？")//退出提示
        }
        return true
    }

    @SuppressLint("InflateParams")
    private fun init() {
        //初始化progressDialog
        progressDialog = indeterminateProgressDialog("") {
            setCancelable(false)
        }
        // Created once and dismissed at once so the snap and submit steps can reuse the same
        // dialog through setMessage and show.
        progressDialog!!.dismiss()

        //检验项keys
        val map = hashMapOf<String, String>().apply {
            // Every item starts as pass. Items with the same code share one entry, so changing one
            // such row changes them all.
            items!!.forEach { put(it.itemCode!!, yes!!) }
        }

        //检验项自定义适配器
        val adapter = CheckItemListAdapter(items!!, map)

        findViewById<ListView>(R.id.checkItemList).adapter = adapter

        //检验项点击
        findViewById<ListView>(R.id.checkItemList).setOnItemClickListener { _, _, position, _ ->
            val view = LayoutInflater.from(this).inflate(R.layout.surface_detail_check_item_dialog, null)
            // Each row click inflates a fresh dialog. The captured position makes each result
            // button write to that row's item code before refreshing the list.
            val di = alert { customView = view }.show()

            view.findViewById<Button>(R.id.yes).setOnClickListener {
                map[items!![position].itemCode!!] = yes!!
                //更新listView状态
                adapter.notifyDataSetChanged()
                di.dismiss()
            }
            view.findViewById<Button>(R.id.no).setOnClickListener {
                map[items!![position].itemCode!!] = no!!
                //更新listView状态
                adapter.notifyDataSetChanged()
                di.dismiss()
            }
            view.findViewById<Button>(R.id.normal).setOnClickListener {
                map[items!![position].itemCode!!] = normal!!
                //更新listView状态
                adapter.notifyDataSetChanged()
                di.dismiss()
            }
        }

        //检验员意见按钮
        findViewById<FloatingActionButton>(R.id.jyyjy).setOnClickListener {
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_jyyjy, null)
            val di = alert { customView = view }.show()

            view.findViewById<Button>(R.id.jyyjyQd).setOnClickListener {
                val jyyjyEdit = view.findViewById<EditText>(R.id.jyyjy)
                // The dialog view is inflated fresh each time, and confirming replaces any earlier
                // opinion text.
                jyyjyString = jyyjyEdit.text.toString()
                di.dismiss()
            }
        }

        //入口抓拍
        findViewById<Button>(R.id.entranceSnap).setOnClickListener {
            // The trailing lambda disables this button and enables the exit snap.
            SystemUtil.startSnap(this, xzveh!!.jylsh!!, "DC", Constants.ENTRANCE_SNAP, progressDialog!!) {
                toast("入口抓拍成功!")
                findViewById<Button>(R.id.entranceSnap).apply {
                    isEnabled = false
                    textColor = colorGray!!
                }
                findViewById<Button>(R.id.exportSnap).apply {
                    isEnabled = true
                    textColor = colorBlue!!
                }
            }
        }

        //出口抓拍
        findViewById<Button>(R.id.exportSnap).setOnClickListener {
            // Its lambda disables this button and enables submit.
            SystemUtil.startSnap(this, xzveh!!.jylsh!!, "DC", Constants.EXPORT_SNAP, progressDialog!!) {
                toast("出口抓拍成功!")
                findViewById<Button>(R.id.exportSnap).apply {
                    isEnabled = false
                    textColor = colorGray!!
                }
                findViewById<Button>(R.id.allSubmit).apply {
                    isEnabled = true
                    textColor = colorBlue!!
                }
            }
        }

        //全部提交
        findViewById<Button>(R.id.allSubmit).setOnClickListener {

            //相应车型检验时长
            val checkTime = BusinessUtil.getCheckTime(xzveh!!.cllx, xzveh!!.syxz, "DC")
            //实际车辆检验时长
            val actualCheckTime = System.currentTimeMillis() - this@ChassisDynamicCheckDetailActivity.checkTime
            // Both values are in milliseconds and are shown truncated to whole seconds. Example: a
            // required 120000 with 95000 elapsed shows [120] and [95], and nothing is sent.
            if (actualCheckTime < checkTime) {
                toast("底盘动态检验时间不能小于[${checkTime / 1000}]秒,当前检验时间[${actualCheckTime / 1000}]秒")
                return@setOnClickListener
            }

            progressDialog!!.setMessage("提交中...")
            progressDialog!!.show()

            //提交
            doAsync(SystemUtil.asyncError(this, progressDialog)) {
                //检验项结果映射值
                val mappingFunction: (result: String?) -> String? = { result ->
                    when (result) {
                        // Maps the labels to pass 1, fail 2 and normal 0. Any other value,
                        // including a missing entry, passes through unchanged.
                        yes!! -> "1"
                        no!! -> "2"
                        normal!! -> "0"
                        else -> result
                    }
                }

                // Each item is sent with its own code, its itemValue, and its mapped result looked
                // up by code.
                val jyxs = items!!.map { item -> JyxItem(item.itemCode, item.itemValue, mappingFunction(map[item.itemCode])) }
                //底盘抓拍对象
                val chassisSnap = ChassisSnapBean(
                        xzveh!!.jylsh,
                        xzveh!!.hphm,
                        xzveh!!.hpzl,
                        PrefUtil.getString("sfLaneValue", ""),
                        xzveh!!.jycs,
                        xzveh!!.clsbdh,
                        PrefUtil.getString("wgjcjyy", ""),
                        "DC",
                        PrefUtil.getString("wgjcjyysfzh", ""),
                        jyxs,
                        jyyjyString
                )

                // This blocking service call runs on the doAsync thread. The lane, inspector name
                // and inspector ID come from preferences and default to empty strings.
                val msg = gson!!.fromJson(
                        WebServiceUtil.getFromVehCheckService("writeDynamicSnapResultNew", linkedMapOf("info" to gson!!.toJson(chassisSnap))),
                        MsgData::class.java
                )
                uiThread {
                    // A positive code counts as accepted. The progress dialog then stays open and
                    // is handed to reqEndDetectingOut. Otherwise the dialog is dismissed and the
                    // returned message is shown.
                    if (msg.code!! > 0) {
                        progressDialog!!.setMessage("结束项目中...")
                        SystemUtil.reqEndDetectingOut(this@ChassisDynamicCheckDetailActivity, progressDialog!!, xzveh!!, "DC")
                    } else {
                        progressDialog!!.dismiss()
                        SystemUtil.alert(this@ChassisDynamicCheckDetailActivity, msg)
                    }
                }

            }

        }
    }
}
