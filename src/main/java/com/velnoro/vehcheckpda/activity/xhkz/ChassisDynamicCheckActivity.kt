/*
 * Lists vehicles for the "DC" check, lets the user search them by a vehicle identification code
 * and an optional date, and opens a detail screen for the vehicle tapped. init reads serverTime,
 * serverPdaTime and lane from the "data" bundle before it builds the list, adapter and date
 * picker, so these fields are set before any listener can run. Refresh and search both hand the
 * same list and adapter to SystemUtil, which fills them. Tapping an item runs getCheckPointData,
 * then startCheck; the items startCheck returns pass through initData to become the checklist sent
 * to ChassisDynamicCheckDetailActivity.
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
import kotlinx.android.synthetic.main.activity_chassis_dynamic_check.*
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.toast
import java.util.Calendar
import java.util.Date

class ChassisDynamicCheckActivity : BaseActivity() {

    private var gson: Gson? = null
    var progressDialog: ProgressDialog? = null
    private var serverPdaTime: Long? = null
    private var serverTime: Long? = null
    var list: ArrayList<VehicleInfo>? = null
    private var adapter: VehicleListAdapter? = null
    var lane: Lane? = null
    var xzveh: VehicleInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chassis_dynamic_check)
        init()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, including the first start after onCreate, so the
        // list is reloaded each time.
        refreshLayout.autoRefresh()
    }

    private fun init() {
        // The bundle is used without a null check, so callers must always supply the "data" extra.
        val bundle = intent.getBundleExtra("data")
        // Bundle.getLong returns 0 for a missing key, which would set the picker to the epoch
        // date.
        serverTime = bundle.getLong("serverTime")
        serverPdaTime = bundle.getLong("serverPdaTime")
        lane = bundle.getParcelable<Lane>("lane")
        initGui()
        initListener()
    }

    private fun initGui() {
        gson = Gson()
        progressDialog = indeterminateProgressDialog("") {
            setCancelable(false)
        }
        // The dialog is created once and hidden at once, so the SystemUtil calls below can reuse
        // it.
        progressDialog!!.dismiss()
        list = ArrayList()
        adapter = VehicleListAdapter(list!!)
        vehicleList.adapter = adapter
        initSearchLayout()
    }

    private fun initSearchLayout() {
        val calendar = Calendar.getInstance()
        calendar.time = Date(serverTime!!)
        // Calendar.MONTH is zero-based, as DatePicker.updateDate expects, so no offset is needed.
        search_picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
    }

    private fun initListener() {
        vehicleList.setOnItemClickListener { _, _, position, id ->
             xzveh = list!![position]

            // startCheck runs only inside the callback from getCheckPointData, and both read xzveh
            // as it was set by this tap.
            SystemUtil.getCheckPointData(lane, this, "DC") {
                SystemUtil.startCheck(this@ChassisDynamicCheckActivity, progressDialog!!, xzveh!!, "DC") {
                    val intent = Intent(this@ChassisDynamicCheckActivity, ChassisDynamicCheckDetailActivity::class.java)
                    val extra = Bundle()
                    extra.putParcelableArrayList("items", initData(it))
                    extra.putParcelable("vehicle", xzveh)
                    intent.putExtra("data", extra)
                    startActivity(intent)
                }
            }
        }

        // 查询
        search.setOnClickListener {
            // With the date switch off, the code text is the only filter, so it must not be blank.
            // With the switch on, a date alone is enough.
            if (!search_switch.isChecked && search_clsbdh.text.isNullOrBlank()) {
                toast("请输入车辆识别代号后6位!")
                return@setOnClickListener
            }
            var dateStr: String? = null
            if (search_switch.isChecked) {
                dateStr = SystemUtil.getDate(search_picker.year, search_picker.month, search_picker.dayOfMonth)
            }
            // Sent even when blank, as an empty string rather than null.
            val clsbdh = search_clsbdh.text.toString()
            SystemUtil.searchCarData(dateStr, clsbdh, progressDialog!!, "DC", list!!, drawer, this, adapter!!)
        }

        // 重置
        search_today.setOnClickListener {
            val calendar = Calendar.getInstance()
            calendar.time = Date(serverTime!!)
            search_picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        }

        // 刷新
        refreshLayout.setOnRefreshListener {
            // The old rows are cleared and the view is updated before the fetch, so stale rows are
            // not shown while it loads.
            list!!.clear()
            adapter!!.notifyDataSetChanged()
            SystemUtil.getCarData(list!!, "DC", refreshLayout, adapter!!, this)
        }

        // switch 点击
        search_switch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                search_dlrq_query.visibility = View.VISIBLE
            } else {
                search_dlrq_query.visibility = View.GONE
            }
        }
    }

    /**
     * Turns the check items from the server into the screen's checklist. Each resource entry must
     * have the form "code|text", and an entry with no "|" throws. A known itemCode expands into
     * one or two items with numbered codes. For example, "rzdx" becomes "rzdx1" and "rzdx2".
     * Unknown codes are dropped, and a duplicate in tList gives duplicate items.
     */
    fun initData(tList: List<CheckItem>): ArrayList<CheckItem> {
        val array = resources.getStringArray(R.array.chassis_dynamic_items)
        val map = HashMap<String, String>()

        // 初始化检测项
        for (item in array) {
            val itemArr = item.split("|")
            // If two entries share a code, the later one replaces the earlier.
            map[itemArr[0]] = itemArr[1]
        }
        val itemList = ArrayList<CheckItem>()
        // 得到检测项
        for (item in tList) {
            when (item.itemCode) {
                "rybzsq" -> {
                    itemList.add(CheckItem("rybzsq1", item.itemName, map["rybzsq1"]))
                }
                "rcdx" -> {
                    // A code missing from the map passes null as the third argument.
                    itemList.add(CheckItem("rcdx1", item.itemName, map["rcdx1"]))
                    itemList.add(CheckItem("rcdx2", item.itemName, map["rcdx2"]))
                }
                "rzdx" -> {
                    itemList.add(CheckItem("rzdx1", item.itemName, map["rzdx1"]))
                    itemList.add(CheckItem("rzdx2", item.itemName, map["rzdx2"]))
                }
                "rzxx" -> {
                    itemList.add(CheckItem("rzxx1", item.itemName, map["rzxx1"]))
                    itemList.add(CheckItem("rzxx2", item.itemName, map["rzxx2"]))
                }
            }
        }

        return itemList
    }

}
