/*
 * Shows a list of vehicles fetched from a web service and lets the user pick one to open in
 * CybpDetailActivity. The launching intent's "data" bundle supplies serverTime and serverPdaTime,
 * which must be read before the GUI is built because the search date picker is seeded from
 * serverTime. Every load goes through searchCybpCarData: either the pull-to-refresh path, which
 * onResume triggers with no filters, or the drawer search with an optional date and the clsbdh
 * text. Results replace the contents of one shared list that the adapter renders.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.Toast
import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.adapter.CybpVehicleListAdapter
import com.velnoro.vehcheckpda.base.BaseActivity
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.VehicleInfo
import com.velnoro.vehcheckpda.util.SystemUtil
import com.velnoro.vehcheckpda.util.WebServiceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.uiThread

class CybpActivity : BaseActivity() {

    /**
     * Server-side timestamp in milliseconds; it seeds the date pickers and is passed on to the
     * detail screen, so the device clock never sets the default date.
     */
    private var serverTime:Long? = null
    private var serverPdaTime:Long? = null
    /**
     * The adapter holds this same ArrayList, so it is cleared and refilled in place and then
     * followed by notifyDataSetChanged rather than replaced.
     */
    private var list:ArrayList<VehicleInfo>? = null
    private var adapter:CybpVehicleListAdapter? = null
    private var progressDialog:ProgressDialog? = null
    private var gson:Gson? = null
    /**
     * The vehicle most recently tapped, kept so the confirm dialog's positive button can send it
     * on.
     */
    private var xzveh:VehicleInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cybp)
        init()
    }

    private fun init(){
        val data = intent.getBundleExtra("data")
        serverTime = data.getLong("serverTime")
        serverPdaTime = data.getLong("serverPdaTime")

        // Must run after the two times are read, since initSearchLayout dereferences serverTime.
        initGui()
        initListener()
    }

    private fun initGui(){
        gson = Gson()
        progressDialog = indeterminateProgressDialog("") {
            setCancelable(false)
        }
        // Created once and hidden straight away so searches can reuse it with a new message
        // instead of building a dialog per request.
        progressDialog!!.dismiss()

        list = ArrayList()
        adapter = CybpVehicleListAdapter(list!!)
        findViewById<ListView>(R.id.vehicleList).adapter = adapter
        initSearchLayout()
    }

    override fun onResume() {
        super.onResume()
        // Starts a refresh on every return to this screen, which fires the refresh listener and
        // reloads the unfiltered list.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
    }

    private fun initListener(){
        findViewById<ListView>(R.id.vehicleList).setOnItemClickListener { parent, view, position, id ->
            xzveh = list!![position]
            alert {
                title = "提示"
                message = "确定补拍这辆车?"

                positiveButton("确定") {
                    val intent = Intent(this@CybpActivity, CybpDetailActivity::class.java)
                    val bundle = Bundle()
                    bundle.putLong("serverTime", serverTime!!)
                    bundle.putLong("serverPdaTime", serverPdaTime!!)
                    // The detail activity reads the vehicle back from the bundle under "carData".
                    bundle.putParcelable("carData", xzveh)
                    intent.putExtra("data", bundle)
                    startActivity(intent)
                }

                negativeButton("取消") {

                }
            }.show()
        }

        findViewById<Button>(R.id.search).setOnClickListener {
            var search_dlrq: String? = null
            // The date filter is sent only while the switch is on; otherwise dlrq stays null.
            if (findViewById<Switch>(R.id.search_switch).isChecked) {
                with(findViewById<DatePicker>(R.id.search_picker)) {
                    // DatePicker months are zero-based like Calendar, and SystemUtil.getDate
                    // receives that value as is.
                    search_dlrq = SystemUtil.getDate(year, month, dayOfMonth)
                }
            }
            var clsbdh: String? = null
            with(findViewById<EditText>(R.id.search_clsbdh)) {
                // clsbdh is always a string here, empty when the field is blank, never null.
                clsbdh = text.toString()
            }

            searchCybpCarData(search_dlrq, clsbdh, true)
        }

        findViewById<Button>(R.id.search_today).setOnClickListener {
            with(Calendar.getInstance()) {
                time = Date(serverTime!!)
                with(findViewById<DatePicker>(R.id.search_picker)) {
                    updateDate(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH))
                }
            }
        }

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            // Empties the visible list at once so old rows do not stay on screen while the reload
            // runs.
            list!!.clear()
            adapter!!.notifyDataSetChanged()

            searchCybpCarData()
        }

        findViewById<Switch>(R.id.search_switch).setOnCheckedChangeListener { button, isCheck ->
            if (isCheck) {
                findViewById<LinearLayout>(R.id.search_dlrq_query).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.search_dlrq_query).visibility = View.GONE
            }
        }
    }

    private fun initSearchLayout(){
        with(Calendar.getInstance()) {
            time = Date(serverTime!!)
            with(findViewById<DatePicker>(R.id.search_picker)) {
                updateDate(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH))
            }
        }
    }


    //查询车辆数据
    private fun searchCybpCarData(
        dlrq:String?=null,
        clsbdh:String?=null,
        bySearch:Boolean = false){

        if(bySearch){
            progressDialog!!.apply {
                setMessage("正在根据条件检索车辆数据...")
            }.show()
        }

        doAsync(SystemUtil.asyncError(this, progressDialog) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(false)
        }) {
            val response = WebServiceUtil.getFromVehCheckService("reqWgbpclListNew",
                    linkedMapOf(
                            "dlrq" to dlrq,
                            "clsbdh" to clsbdh
                    ))

            // A TypeToken keeps the nested generic type, MsgData of a List of VehicleInfo, so Gson
            // can build VehicleInfo items instead of generic maps.
            val type = object : TypeToken<MsgData<List<VehicleInfo>>>() {}.type
            val data = gson!!.fromJson<MsgData<List<VehicleInfo>>>(response, type)

            // The list is only touched here, on the UI thread, which keeps the adapter's backing
            // data off the background thread.
            uiThread {
                list!!.clear()
                progressDialog!!.dismiss()
                // Only a code above zero counts as success; for example a code of 0 with msg "x"
                // shows the toast "[0]:x" and leaves the list empty.
                if (data.code!! > 0) {
                    data.data!!.forEach {
                        list!!.add(it)
                    }

                    // A search closes the drawer, while a refresh ends the refresh animation; each
                    // caller is closed only on its own path.
                    if (bySearch) {
                        findViewById<DrawerLayout>(R.id.drawer).closeDrawer(Gravity.START)
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                    }
                } else {
                    Toast.makeText(this@CybpActivity, "[${data.code}]:${data.msg}", Toast.LENGTH_LONG).show()
                    if (!bySearch) {
                        // finishRefresh(false) marks the pull-to-refresh as failed; a failed
                        // search leaves the drawer open so the filters can be changed.
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(false)
                    }
                }
                adapter!!.notifyDataSetChanged()
            }
        }
    }
}
