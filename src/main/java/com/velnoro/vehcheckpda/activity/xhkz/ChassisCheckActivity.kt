/*
 * Shows the vehicles for the inspection code "C1", lets the user filter them by date or
 * identification code, and starts an inspection on a tapped vehicle. init must read serverTime and
 * lane from the intent's "data" bundle before initGui runs, because the date picker is set from
 * serverTime. Pull-to-refresh and search both fill the shared list and adapter through SystemUtil,
 * and a tap reads from that same list. When startCheck hands back check items, initData expands
 * them, and they go with the vehicle to ChassisCheckDetailActivity.
 */
package com.velnoro.vehcheckpda.activity.xhkz

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.adapter.VehicleListAdapter
import com.velnoro.vehcheckpda.base.BaseActivity
import com.velnoro.vehcheckpda.entity.CheckItem
import com.velnoro.vehcheckpda.entity.Lane
import com.velnoro.vehcheckpda.entity.VehicleInfo
import com.velnoro.vehcheckpda.util.SystemUtil
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_chassis_check.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.toast
import java.util.Calendar
import java.util.Date

class ChassisCheckActivity : BaseActivity() {

    private var adapter: VehicleListAdapter? = null

    private var gson: Gson? = null

    private var lane: Lane? = null

    /**
     * Server time in epoch milliseconds; the date picker and the "today" button use it instead of
     * the device clock. Bundle.getLong gives 0 if the key is absent.
     */
    private var serverTime: Long? = null

    private var progressDialog: ProgressDialog? = null

    /**
     * Vehicle from the last tapped row; the startCheck callback reads it again when building the
     * detail bundle.
     */
    var xzveh: VehicleInfo? = null

    /**
     * Backing list for the adapter; SystemUtil fills it on refresh and search, and item clicks
     * index into it.
     */
    private var list: ArrayList<VehicleInfo>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chassis_check)
        init()
    }

    override fun onResume() {
        super.onResume()
        // Reloads the list every time the activity comes back to the foreground, including the
        // return from the detail screen.
        refreshLayout.autoRefresh()
    }

    private fun init() {
        // If the "data" extra is missing, bundle is null and the next line throws.
        val bundle = intent.getBundleExtra("data")
        serverTime = bundle.getLong("serverTime")
        lane = bundle.getParcelable("lane")
        initGui()
        initListener()
    }

    private fun initGui() {
        gson = Gson()
        progressDialog = indeterminateProgressDialog("") {
            setCancelable(false)
        }
        // The dialog is dismissed right after creation so it can be passed to SystemUtil calls for
        // later use.
        progressDialog!!.dismiss()

        list = ArrayList()
        adapter = VehicleListAdapter(list!!)
        vehicleList.adapter = adapter
        initSearchLayout()
    }

    private fun initSearchLayout() {
        val cal = Calendar.getInstance()
        // Calendar.MONTH is zero-based, which is what DatePicker.updateDate expects, so no
        // adjustment is needed.
        cal.time = Date(serverTime!!)
        search_picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
    }

    private fun initListener() {
        vehicleList.setOnItemClickListener { _, _, position, _ ->
            xzveh = list!![position]
            alert {
                title = "提示"
                message = "是否开始检验?"
                positiveButton("确定") {
                    // startCheck runs on the lane chosen in the lane dialog; its callback runs only
                    // with the check items that startCheck returns, and opens the detail screen.
                    SystemUtil.getCheckPointData(lane, this@ChassisCheckActivity, "C1") {
                    SystemUtil.startCheck(this@ChassisCheckActivity, progressDialog!!, xzveh!!, "C1") { data ->
                        val intent = Intent(this@ChassisCheckActivity, ChassisCheckDetailActivity::class.java)
                        val bundle = Bundle()
                        bundle.putParcelableArrayList("items", initData(data))
                        bundle.putParcelable("vehicle", xzveh)
                        intent.putExtra("data", bundle)
                        startActivity(intent)
                    }
                    }
                }
                negativeButton("取消") {}
            }.show()
        }
        search.setOnClickListener {
            // Without the date filter, the identification code is the only criterion, so a blank
            // code is rejected.
            if (!search_switch.isChecked && search_clsbdh.text.isNullOrBlank()) {
                toast("请输入车辆识别代号后6位!")
                return@setOnClickListener
            }
            // A date is sent only when the switch is on; otherwise null, and the typed code alone
            // is used.
            SystemUtil.searchCarData(if (search_switch.isChecked) {
                SystemUtil.getDate(search_picker.year, search_picker.month, search_picker.dayOfMonth)
            } else {
                null
            }, search_clsbdh.text.toString(), progressDialog!!, "C1", list!!, drawer, this, adapter!!)
        }
        search_today.setOnClickListener {
            val cal = Calendar.getInstance()
            cal.time = Date(serverTime!!)
            search_picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        }
        refreshLayout.setOnRefreshListener {
            // Clearing before getCarData keeps the list from holding old rows alongside newly
            // loaded ones.
            list!!.clear()
            adapter!!.notifyDataSetChanged()
            SystemUtil.getCarData(list!!, "C1", refreshLayout, adapter!!, this)
        }
        search_switch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // The date picker row is visible only while the date filter is switched on.
                search_dlrq_query.visibility = View.VISIBLE
            } else {
                search_dlrq_query.visibility = View.GONE
            }
        }
    }

    /**
     * Turns each known group code into fixed numbered sub-items, each with the parent's itemName
     * and a description looked up from R.array.chassis_items. For example, input [rcdxbj, rqtbj]
     * yields 2 + 6 = 8 items, in input order. Unknown codes add nothing.
     */
    fun initData(list: List<CheckItem>): ArrayList<CheckItem> {
        // Each resource entry is "code|description"
        val itemArray = resources.getStringArray(R.array.chassis_items)
        val itemMap = HashMap<String, String>()
        itemArray.forEach {
            val item = it.split("|")
            // Each entry must contain "|" or item[1] throws. Text after a second "|" is dropped,
            // and a repeated code keeps the last description.
            itemMap[item[0]] = item[1]
        }
        val result = ArrayList<CheckItem>()
        list.forEach {
            // Items with a null itemCode are skipped.
            when (it.itemCode
                    ?: return@forEach) {
                "rcdxbj" -> {
                    // A sub-code with no resource entry gets a null description.
                    result.add(CheckItem("rcdxbj1", it.itemName, itemMap["rcdxbj1"]))
                    result.add(CheckItem("rcdxbj2", it.itemName, itemMap["rcdxbj2"]))
                }
                "rxsxbj" -> {
                    result.add(CheckItem("rxsxbj1", it.itemName, itemMap["rxsxbj1"]))
                    result.add(CheckItem("rxsxbj2", it.itemName, itemMap["rxsxbj2"]))
                    result.add(CheckItem("rxsxbj3", it.itemName, itemMap["rxsxbj3"]))
                }
                "rzdxbj" -> {
                    result.add(CheckItem("rzdxbj1", it.itemName, itemMap["rzdxbj1"]))
                    result.add(CheckItem("rzdxbj2", it.itemName, itemMap["rzdxbj2"]))
                    result.add(CheckItem("rzdxbj3", it.itemName, itemMap["rzdxbj3"]))
                }
                "rzxxbj" -> {
                    result.add(CheckItem("rzxxbj1", it.itemName, itemMap["rzxxbj1"]))
                    result.add(CheckItem("rzxxbj2", it.itemName, itemMap["rzxxbj2"]))
                    result.add(CheckItem("rzxxbj3", it.itemName, itemMap["rzxxbj3"]))
                }
                "rqtbj" -> {
                    result.add(CheckItem("rqtbj1", it.itemName, itemMap["rqtbj1"]))
                    result.add(CheckItem("rqtbj2", it.itemName, itemMap["rqtbj2"]))
                    result.add(CheckItem("rqtbj3", it.itemName, itemMap["rqtbj3"]))
                    result.add(CheckItem("rqtbj4", it.itemName, itemMap["rqtbj4"]))
                    result.add(CheckItem("rqtbj5", it.itemName, itemMap["rqtbj5"]))
                    result.add(CheckItem("rqtbj6", it.itemName, itemMap["rqtbj6"]))
                }
            }
        }
        return result
    }
}
