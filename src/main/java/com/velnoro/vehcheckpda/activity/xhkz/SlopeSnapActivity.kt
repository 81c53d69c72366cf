/*
 * Lists the vehicles for inspection item "R2" and runs a two-step entrance/exit snapshot for one
 * of them. Launch needs a "data" bundle holding "serverTime" and "lane", read in init before the
 * UI is built. Every pull-to-refresh, including the one started in onResume, empties the shared
 * list and refills it through SystemUtil.getCarData, while the search button refills it through
 * searchCarData. Tapping a row stores the vehicle in xzveh, then fetches checkpoint data and
 * starts the project, each step running only inside the previous step's success callback, before a
 * snapshot dialog opens; finishing or leaving that dialog refreshes the list.
 */
package com.velnoro.vehcheckpda.activity.xhkz

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.adapter.VehicleListAdapter
import com.velnoro.vehcheckpda.base.BaseActivity
import com.velnoro.vehcheckpda.entity.Lane
import com.velnoro.vehcheckpda.entity.VehicleInfo
import com.velnoro.vehcheckpda.util.Constants
import com.velnoro.vehcheckpda.util.SystemUtil
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_slope_snap.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.toast
import java.util.Calendar
import java.util.Date

class SlopeSnapActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slope_snap)
        init()
    }

    override fun onResume() {
        super.onResume()
        // Starting a refresh on every resume reloads the list after first creation and each time
        // the screen comes back to the front.
        refreshLayout.autoRefresh()
    }

    internal var lane: Lane? = null
    private var serverTime: Long? = null

    private fun init() {
        val bundleExtra = intent.getBundleExtra("data")
        // serverTime has to be set here, ahead of initGui, because initSearchLayout dereferences
        // it with !!.
        serverTime = bundleExtra.getLong("serverTime")
        lane = bundleExtra.getParcelable("lane")
        initGui()
        initListener()
    }

    /**
     * The same ArrayList instance goes to the adapter and to the SystemUtil loaders, so changes
     * made to it in place are what the list view shows; assigning a new list would cut it off from
     * the adapter.
     */
    internal lateinit var list: ArrayList<VehicleInfo>
    private lateinit var adapter: VehicleListAdapter
    private lateinit var gson: Gson
    internal var progressDialog : ProgressDialog? = null

    private fun initGui() {
        gson = Gson()
        // One non-cancelable dialog is built and then dismissed right away, so a single instance
        // can be passed into every SystemUtil call below.
        progressDialog =indeterminateProgressDialog("") {
            setCancelable(false)
        }
        progressDialog!!.dismiss()
        list = ArrayList()
        adapter = VehicleListAdapter(list)
        findViewById<ListView>(R.id.vehicleList).adapter = adapter
        initSearchLayout()
    }

    private fun initSearchLayout(){
        val calendar = Calendar.getInstance()
        // Calendar.MONTH and the picker's month are both zero-based, so a server time in March
        // gives 2 and is passed through unchanged.
        calendar.time =Date(serverTime!!)
        search_picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(
            Calendar.DATE))
    }

    /**
     * Holds the last tapped vehicle; the snapshot callbacks read it when their buttons are
     * pressed, so a newer tap replaces it.
     */
    internal var xzveh: VehicleInfo? = null

    @SuppressLint("InflateParams")
    private fun initListener() {
        val colorGray = resources.getColor(R.color.gray)
        val colorBlue = resources.getColor(R.color.blue)

        vehicleList.setOnItemClickListener { _, _, i, _ ->
            xzveh = list[i]
            SystemUtil.getCheckPointData(lane, this@SlopeSnapActivity, "R2") {
                SystemUtil.startProject(
                    this@SlopeSnapActivity,
                    progressDialog!!,
                    xzveh!!, "R2"
                ) {
                    toast("检验项目开始成功!")
                    val dialogView =
                        LayoutInflater.from(this@SlopeSnapActivity).inflate(R.layout.dialog_snap, null)
                    val builder = AlertDialog.Builder(this@SlopeSnapActivity)
                    builder.setCancelable(false)
                    builder.setView(dialogView)
                    // show() returns the dialog, kept so the exit and close handlers can dismiss
                    // it.
                    val snapAlert = builder.show()
                    //入口抓拍
                    dialogView.findViewById<Button>(R.id.entranceSnap).setOnClickListener {
                        SystemUtil.startSnap(this@SlopeSnapActivity, xzveh!!.jylsh!!, "R2", Constants.ENTRANCE_SNAP, progressDialog!!
                        ) {
                            toast("入口抓拍成功!")
                            // A successful entrance snapshot turns on the exit button and turns
                            // off its own, so the exit snapshot can only follow the entrance one.
                            dialogView.findViewById<Button>(R.id.exportSnap).isEnabled = true
                            dialogView.findViewById<Button>(R.id.entranceSnap).setTextColor(colorGray)
                            dialogView.findViewById<Button>(R.id.exportSnap).setTextColor(colorBlue)
                            dialogView.findViewById<Button>(R.id.entranceSnap).isEnabled = false
                        }
                    }
                    //出口抓拍
                    dialogView.findViewById<Button>(R.id.exportSnap).setOnClickListener {
                        SystemUtil.startSnap(this@SlopeSnapActivity, xzveh!!.jylsh!!, "R2", Constants.EXPORT_SNAP, progressDialog!!
                        ) {
                            toast("出口抓拍成功!")
                            snapAlert.dismiss()
                            refreshLayout.autoRefresh()
                        }
                    }

                    //Dialog关闭按钮
                    dialogView.findViewById<ImageButton>(R.id.close).setOnClickListener {
                        // Asks before leaving an unfinished snapshot; "确定" closes the dialog and
                        // refreshes, "取消" leaves it open.
                        alert {
                            title = "提示"
                            message = "抓拍尚未完成,是否退出?"
                            positiveButton("确定") {
                                snapAlert.dismiss()
                                refreshLayout.autoRefresh()
                            }
                            negativeButton("取消") { }
                        }.show()
                    }
                }
            }
        }

        //查询按钮
        search.setOnClickListener {
            // With the date switch off, the VIN suffix is required: a blank field shows a toast
            // and no search runs. With it on, the picker date is used and the suffix may be empty.
            if (!search_switch.isChecked) {
                if (search_clsbdh.text == null || search_clsbdh.text.isBlank()) {
                    toast("请输入车辆识别代号后6位!")
                    return@setOnClickListener
                }
            }
            val date = if (search_switch.isChecked) {
                SystemUtil.getDate(
                    search_picker.year,
                    search_picker.month, search_picker.dayOfMonth
                )
            }else{
                null
            }
            val clsbdh = search_clsbdh.text.toString()
            SystemUtil.searchCarData(date,clsbdh,progressDialog!!,"R2",list,drawer,this,adapter)
        }

        search_today.setOnClickListener {
            val calendar = Calendar.getInstance()
            // Resets the picker to the server time, not the device clock.
            calendar.time =Date(serverTime!!)
            search_picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(
                Calendar.DATE))
        }

        refreshLayout.setOnRefreshListener {
            // The list is emptied and the adapter told before reloading, so no old rows stay on
            // screen while the new data loads.
            list.clear()
            adapter.notifyDataSetChanged()
            SystemUtil.getCarData(list, "R2", refreshLayout, adapter,this)
        }

        // Shows the date row only while the switch is on, the same flag the search handler reads
        // to decide whether to send a date.
        search_switch.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked){
                search_dlrq_query.visibility = View.VISIBLE
            }else{
                search_dlrq_query.visibility = View.GONE
            }
        }
    }

}
