/*
 * Runs a chassis inspection screen for one vehicle and the check items passed in the intent's
 * "data" bundle. The list starts with every item marked with the yes label, and the inspector can
 * change each one through a three-button dialog. Optional remark text comes from a second dialog,
 * and the snap action for "C1" must succeed before the submit button is enabled. Submitting
 * enforces a minimum elapsed time, then builds a ChassisSnapBean off the main thread, posts it to
 * the web service and either hands off to SystemUtil.reqEndDetectingOut or shows the returned
 * message. The selection map keyed by itemCode is shared by the adapter, the dialogs and
 * submission, and the single progress dialog is reused by the snap, submit and end steps.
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
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

class ChassisCheckDetailActivity : BaseActivity() {

    private var xzveh: VehicleInfo? = null
    private var items: ArrayList<CheckItem>? = null
    /**
     * Set only when the remark dialog's confirm button is pressed; stays empty if it never is, and
     * is sent unchanged in the bean.
     */
    private var jyyjyString = ""

    /**
     * Loaded in onCreate and used both as the displayed choice and as the keys transItemValue
     * compares against, so the selection map holds display text rather than service codes.
     */
    private var yes: String? = null
    private var no: String? = null
    private var normal: String? = null
    private var colorGray: Int? = null
    private var colorBlue: Int? = null

    private var progressDialog: ProgressDialog? = null
    private var gson: Gson? = null

    /**
     * Set when the activity instance is constructed, so the minimum check time is counted from
     * screen creation, not from the snap.
     */
    private val checkTime: Long = System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chassis_check_detail)

        val bundle = intent.getBundleExtra("data")
        items = bundle.getParcelableArrayList<CheckItem>("items")
        xzveh = bundle.getParcelable<VehicleInfo>("vehicle")
        yes = getString(R.string.yes)
        no = getString(R.string.no)
        normal = getString(R.string.normal)
        colorGray = resources.getColor(R.color.gray)
        colorBlue = resources.getColor(R.color.blue)
        gson = Gson()

        init()
    }

    /**
     * Returns true for every key, so back only shows the exit confirmation and all other keys are
     * consumed without default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SystemUtil.exitAlert(this, "查验信息尚未提交，确认退出吗？")
        }

        return true
    }

    @SuppressLint("InflateParams")
    private fun init() {
        // Created and dismissed at once so a non-null, non-cancelable dialog exists for the later
        // snap and submit calls to show again.
        progressDialog = indeterminateProgressDialog("") {
            setCancelable(false)
        }
        progressDialog!!.dismiss()

        val selectMap = hashMapOf<String, String>()

        // Every item defaults to yes; items sharing an itemCode share one entry.
        items!!.forEach {
            selectMap[it.itemCode!!] = yes!!
        }

        val adapter = CheckItemListAdapter(items!!, selectMap)
        findViewById<ListView>(R.id.checkItemList).adapter = adapter

        // position indexes the same items list the adapter was built from.
        findViewById<ListView>(R.id.checkItemList).setOnItemClickListener { _, _, position, _ ->
            val view = LayoutInflater.from(this).inflate(R.layout.surface_detail_check_item_dialog, null)

            val alertDialog = alert {
                customView = view
            }.show()

            view.findViewById<Button>(R.id.yes).setOnClickListener {
                selectMap[items!![position].itemCode!!] = yes!!
                // The adapter reads choices from selectMap, so it must be refreshed after each
                // change for the row to show the new value.
                adapter.notifyDataSetChanged()
                alertDialog.dismiss()
            }
            view.findViewById<Button>(R.id.no).setOnClickListener {
                selectMap[items!![position].itemCode!!] = no!!
                adapter.notifyDataSetChanged()
                alertDialog.dismiss()
            }
            view.findViewById<Button>(R.id.normal).setOnClickListener {
                selectMap[items!![position].itemCode!!] = normal!!
                adapter.notifyDataSetChanged()
                alertDialog.dismiss()
            }
        }

        findViewById<FloatingActionButton>(R.id.jyyjy).setOnClickListener {
            val v = LayoutInflater.from(this).inflate(R.layout.dialog_jyyjy, null)

            val alertDialog = alert {
                customView = v
            }.show()

            v.findViewById<Button>(R.id.jyyjyQd).setOnClickListener {
                val editView = v.findViewById<EditText>(R.id.jyyjy)
                jyyjyString = editView.text.toString()
                alertDialog.dismiss()
            }
        }

        findViewById<Button>(R.id.entranceSnap).setOnClickListener {
            // The callback runs only on snap success; it greys out the snap button and enables
            // submit, so each screen snaps once.
            SystemUtil.startSnap(this, xzveh!!.jylsh!!, "C1", Constants.ENTRANCE_SNAP, progressDialog!!) {
                toast("底盘抓拍成功!")
                findViewById<Button>(R.id.entranceSnap).isEnabled = false
                findViewById<Button>(R.id.entranceSnap).setTextColor(colorGray!!)
                findViewById<Button>(R.id.allSubmit).isEnabled = true
                findViewById<Button>(R.id.allSubmit).setTextColor(colorBlue!!)
            }
        }

        findViewById<Button>(R.id.allSubmit).setOnClickListener {
            // Example: if the minimum is 60000 and 45000 ms have passed, the toast shows [60] and
            // [45] and nothing is submitted.
            val minCheckTime = BusinessUtil.getCheckTime(xzveh!!.cllx, xzveh!!.syxz, "C1")
            val actualCheckTime = System.currentTimeMillis() - checkTime
            if (actualCheckTime < minCheckTime) {
                toast("底盘检验时间不能小于[${minCheckTime / 1000}]秒,当前检验时间[${(actualCheckTime / 1000)}]秒")
                return@setOnClickListener
            }

            progressDialog!!.setMessage("提交中...")
            progressDialog!!.show()

            doAsync(SystemUtil.asyncError(this, progressDialog)) {
                // Maps the displayed choice to the code expected by the service
                fun transItemValue(value: String?): String? {
                    if (value == yes!!) {
                        return  "1"
                    } else if (value == no!!) {
                        return  "2"
                    } else if (value == normal!!) {
                        return  "0"
                    }

                    return value
                }

                // Entries keep the order of items and pair each item's code and value with its
                // mapped choice.
                val list = arrayListOf<JyxItem>()
                items!!.forEach {
                    list.add(
                        JyxItem(
                            it.itemCode,
                            it.itemValue,
                            transItemValue(selectMap[it.itemCode])
                    ))
                }

                val bean = ChassisSnapBean(
                    xzveh!!.jylsh,
                    xzveh!!.hphm,
                    xzveh!!.hpzl,
                    PrefUtil.getString("sfLaneValue", ""),
                    xzveh!!.jycs,
                    xzveh!!.clsbdh,
                    PrefUtil.getString("wgjcjyy", ""),
                    "C1",
                    PrefUtil.getString("wgjcjyysfzh", ""),
                    list,
                    jyyjyString
                )

                val response = WebServiceUtil.getFromVehCheckService(
                    "writeClassisSnapResultNew",
                    linkedMapOf("info" to gson!!.toJson(bean)))

                // A code above zero counts as success; anything else is reported through
                // SystemUtil.alert.
                val msgData = gson!!.fromJson(response, MsgData::class.java)

                // Dialog and activity calls must run on the main thread, so the result is handled
                // here rather than in the background block.
                uiThread {
                    if (msgData.code!! > 0) {
                        progressDialog!!.setMessage("结束项目中...")
                        // The progress dialog is left showing and passed on for the end-of-item
                        // request to manage.
                        SystemUtil.reqEndDetectingOut(this@ChassisCheckDetailActivity, progressDialog!!, xzveh!!, "C1")
                    } else {
                        progressDialog!!.dismiss()
                        SystemUtil.alert(this@ChassisCheckDetailActivity, msgData)
                    }
                }
            }
        }
    }
}
