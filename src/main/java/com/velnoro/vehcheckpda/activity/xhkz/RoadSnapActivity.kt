/*
 * Lists vehicles for the "R1" flow and drives a two-step entrance/exit snap for the one a user
 * taps. The intent's "data" bundle supplies a server time and a Lane. The server time seeds the
 * date picker, and the Lane is passed to SystemUtil. SystemUtil fills the shared list for both the
 * pull-to-refresh and search paths, and each tap chains checkpoint lookup, project start and then
 * the snap dialog.
 */
package com.velnoro.vehcheckpda.activity.xhkz

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.adapter.VehicleListAdapter
import com.velnoro.vehcheckpda.base.BaseActivity
import com.velnoro.vehcheckpda.entity.Lane
import com.velnoro.vehcheckpda.entity.VehicleInfo
import com.velnoro.vehcheckpda.util.Constants
import com.velnoro.vehcheckpda.util.SystemUtil
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_road_snap.*
import kotlinx.android.synthetic.main.dialog_snap.view.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.toast
import java.util.ArrayList
import java.util.Calendar
import java.util.Calendar.DATE
import java.util.Calendar.MONTH
import java.util.Calendar.YEAR
import java.util.Date

class RoadSnapActivity : BaseActivity() {

    /**
     * The same list instance backs the adapter and is filled in place by SystemUtil, so it must
     * never be reassigned after initGui.
     */
    var list: ArrayList<VehicleInfo>? = null
    private var adapter: VehicleListAdapter? = null
    var progressDialog: ProgressDialog? = null
    private var gson: Gson? = null
    /**
     * Holds the row tapped last; the snap dialog callbacks read it later through !!, so it must be
     * set before any of them run.
     */
    var xzveh: VehicleInfo? = null
    /**
     * Bundle.getLong yields 0 when the key is absent, which would set the picker to the epoch
     * date.
     */
    private var serverTime: Long? = null
    lateinit var lane: Lane

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_road_snap)
        init()
    }

    override fun onResume() {
        super.onResume()
        // Every return to the foreground triggers the refresh listener, which clears and reloads
        // the list.
        refreshLayout.autoRefresh()
    }

    private fun init() {
        serverTime = intent.getBundleExtra("data").getLong("serverTime")
        lane = intent.getBundleExtra("data").getParcelable("lane")
        initGui()
        initListener()
    }

    private fun initGui() {
        gson = Gson()
        // The dialog is created and dismissed at once so that one instance can be passed to every
        // SystemUtil call.
        progressDialog = indeterminateProgressDialog("") {
            setCancelable(false)
        }.apply { dismiss() }
        list = ArrayList()
        adapter = VehicleListAdapter(list!!)
        vehicleList.adapter = adapter
        initSearchLayout()
    }


    private fun initSearchLayout() {

        // Calendar months are zero-based, as DatePicker.updateDate expects, so January passes
        // through as 0 without adjustment.
        val calendar = Calendar.getInstance().apply { time = Date(serverTime!!) }
        search_picker.updateDate(calendar.get(YEAR), calendar.get(MONTH), calendar.get(DATE))

    }

    @SuppressLint("InflateParams")
    private fun initListener() {
        // Resolved once and used to grey out the entrance button and highlight the exit button
        // after the entrance snap.
        val gray = resources.getColor(R.color.gray)
        val blue = resources.getColor(R.color.blue)
        // A tap runs checkpoint lookup, then project start, and opens the dialog only inside the
        // success callback of both.
        vehicleList.setOnItemClickListener { parent, view, position, id ->
            xzveh = list!![position]
            //某个车后进行抓拍操作
            SystemUtil.getCheckPointData(lane, this@RoadSnapActivity, "R1", event = {
                SystemUtil.startProject(this@RoadSnapActivity, progressDialog!!, xzveh!!, "R1") {
                    toast("检验项目开始成功!")
                    //弹出窗口
                    val dialogView = LayoutInflater.from(this@RoadSnapActivity)
                        .inflate(R.layout.dialog_snap, null)
                    val builder = AlertDialog.Builder(this@RoadSnapActivity).apply {
                        setCancelable(false)
                        setView(dialogView)
                    }
                    // The dialog cannot be cancelled, so only a successful exit snap or the
                    // confirmed close button dismisses it.
                    val snapAlert = builder.show()
                    dialogView.entranceSnap.setOnClickListener {
                        SystemUtil.startSnap(
                            this@RoadSnapActivity,
                            xzveh!!.jylsh!!,
                            "R1", Constants.ENTRANCE_SNAP,
                            progressDialog!!
                        ) {
                            toast("入口抓拍成功!")
                            // Exit becomes usable only after the entrance snap succeeds, and
                            // entrance is then disabled so it cannot run twice.
                            dialogView.exportSnap.isEnabled = true
                            dialogView.entranceSnap.setTextColor(gray)
                            dialogView.exportSnap.setTextColor(blue)
                            dialogView.entranceSnap.isEnabled = false
                        }
                    }
                    dialogView.exportSnap.setOnClickListener {
                        SystemUtil.startSnap(
                            this@RoadSnapActivity,
                            xzveh!!.jylsh!!,
                            "R1", Constants.EXPORT_SNAP,
                            progressDialog!!
                        ) {
                            toast("出口抓拍成功!")
                            // A completed exit snap closes the dialog and reloads the list.
                            snapAlert.dismiss()
                            refreshLayout.autoRefresh()
                        }
                    }
                    dialogView.findViewById<ImageButton>(R.id.close).setOnClickListener {
                        // Confirming closes the dialog with the snaps unfinished and still
                        // refreshes the list, while cancelling leaves the dialog open.
                        alert {
                            title = "提示"
                            message = "抓拍尚未完成,是否退出?"
                            positiveButton("确定") {
                                snapAlert.dismiss()
                                refreshLayout.autoRefresh()
                            }
                            negativeButton("取消") {}
                        }.show()
                    }
                }
            })
        }
        search.setOnClickListener {
            // A blank identifier is rejected only when the date filter is off, so a date-only
            // search is allowed.
            if (!search_switch.isChecked&& search_clsbdh.text.isNullOrBlank()){
                toast("请输入车辆识别代号后6位!")
                return@setOnClickListener
            }
            SystemUtil.searchCarData(
                if (search_switch.isChecked) {
                    // The picker date is sent only while the switch is on; otherwise null is
                    // passed.
                    SystemUtil.getDate(search_picker.year, search_picker.month, search_picker.dayOfMonth)
                } else null, search_clsbdh.text.toString(), progressDialog!!,"R1", list!!, drawer,
                this, adapter!!
            )
        }

        search_today.setOnClickListener {
            // Resets the picker to the server-supplied date, not the device clock.
            val calendar = Calendar.getInstance().apply { time = Date(serverTime!!) }
            search_picker.updateDate(calendar.get(YEAR), calendar.get(MONTH), calendar.get(DATE))
        }

        refreshLayout.setOnRefreshListener {
            // The list is emptied and the view notified before the reload, so old rows never mix
            // with new ones.
            list!!.clear()
            adapter!!.notifyDataSetChanged()
            SystemUtil.getCarData(list!!,"R1", refreshLayout, adapter!!, this)
        }

        // Shows the date query area only while date filtering is on.
        search_switch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked)
                search_dlrq_query.visibility = View.VISIBLE
            else
                search_dlrq_query.visibility = View.GONE
        }


    }
}
