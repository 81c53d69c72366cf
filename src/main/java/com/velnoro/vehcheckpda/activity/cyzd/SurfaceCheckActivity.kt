/*
 * Shows the vehicle list for the "F1" check step and starts that check for a chosen vehicle.
 * onCreate reads the lane and two server times from the "data" bundle, then builds the list, its
 * adapter and the listeners. Every onResume triggers a refresh that clears the list and reloads it
 * through SystemUtil.getCarData. Tapping a vehicle stores it in xzveh, and startCheck then asks
 * the web service for its check items, opening SurfaceCheckDetailActivity on success.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.adapter.VehicleListAdapter
import com.velnoro.vehcheckpda.base.BaseActivity
import com.velnoro.vehcheckpda.entity.CheckItem
import com.velnoro.vehcheckpda.entity.Lane
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.VehicleInfo
import com.velnoro.vehcheckpda.util.PrefUtil
import com.velnoro.vehcheckpda.util.SystemUtil
import com.velnoro.vehcheckpda.util.WebServiceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_surface_check.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread
import java.util.Calendar
import java.util.Date

class SurfaceCheckActivity : BaseActivity() {
    private var lane: Lane? = null
    /**
     * Both times come from Bundle.getLong, which gives 0 when the key is absent, so after init
     * they are never null.
     */
    private var serverPdaTime: Long?= null
    private var serverTime: Long?=null
    private var list: java.util.ArrayList<VehicleInfo>? = null
    private var adapter: VehicleListAdapter? = null
    private lateinit var gson: Gson
    private lateinit var progressDialog: ProgressDialog
    /**
     * Set only by a list tap, so startCheck must not run before a vehicle is chosen.
     */
    private lateinit var xzveh:VehicleInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_surface_check)
        init()
    }

    override fun onResume() {
        super.onResume()
        // Runs the refresh listener, so the list is reloaded each time the screen returns to the
        // foreground.
        refreshLayout.autoRefresh()
    }

    private fun init(){
        val data = intent.getBundleExtra("data")
        lane = data.getParcelable("lane")
        serverTime = data.getLong("serverTime")
        serverPdaTime = data.getLong("serverPdaTime")
        initGui()
        initListener()
    }

    private fun initListener(){
        vehicleList.setOnItemClickListener { _, _, position, _ ->
            xzveh = list!![position]
            // startCheck runs only through this callback, after checkpoint data for the lane is
            // fetched.
            SystemUtil.getCheckPointData(lane,this,"F1"){
                startCheck()
            }
        }

        search.setOnClickListener{
            // With the date switch off, the search needs the identification-code text; with it on,
            // the picked date is sent and the text may be blank.
            if(!search_switch.isChecked){
                if (search_clsbdh.text==null || search_clsbdh.text.isBlank()){
                    toast("请输入车辆识别代号后6位!")
                    return@setOnClickListener
                }
            }
            SystemUtil.searchCarData(if(search_switch.isChecked) SystemUtil.getDate(search_picker.year,search_picker.month,search_picker.dayOfMonth) else null,search_clsbdh.text.toString(),progressDialog,"F1",list!!,drawer,this,adapter!!)
        }

        search_today.setOnClickListener{
            val ca =Calendar.getInstance()
            ca.time= Date(serverTime!!)
            // Calendar months are zero-based, as updateDate expects, so a server time on 5 March
            // gives (year, 2, 5) with no offset.
            search_picker.updateDate(ca.get(Calendar.YEAR),ca.get(Calendar.MONTH),ca.get(Calendar.DATE))
        }

        refreshLayout.setOnRefreshListener {
            // The list is cleared and the adapter notified before the reload, so rows from an
            // earlier load do not stay on screen.
            list!!.clear()
            adapter!!.notifyDataSetChanged()
            SystemUtil.getCarData(list!!,"F1",refreshLayout,adapter!!,this)
        }

        search_switch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked){
                search_dlrq_query.visibility=View.VISIBLE
            }else{
                search_dlrq_query.visibility=View.GONE
            }
        }
    }

    private fun initGui(){
        gson = Gson()
        // The dialog is built once and shared by search and startCheck; it is dismissed right away
        // so it can be shown later with a new message.
        progressDialog = indeterminateProgressDialog(""){
            setCancelable(false)
        }
        progressDialog.dismiss()
        list= ArrayList()
        // The adapter holds this same list object, so the refresh and search calls fill the list
        // and notify the adapter in place.
        adapter = VehicleListAdapter(list!!)
        vehicleList.adapter=adapter

        initSearchLayout()
    }

    private fun initSearchLayout(){
        val ca = Calendar.getInstance()
        ca.time= Date(serverTime!!)
        search_picker.updateDate(ca.get(Calendar.YEAR),ca.get(Calendar.MONTH),ca.get(Calendar.DATE))
    }

    fun startCheck() {
        progressDialog.setMessage("检验项目开始...")
        progressDialog.show()
        doAsync(SystemUtil.asyncError(this, progressDialog)) {
            // The network call runs off the UI thread and sends the selected vehicle's jylsh with
            // the lane value saved under "sfLaneValue".
            val result = WebServiceUtil.getFromVehCheckService("reqVehOutCheckItemsNew", linkedMapOf(
                    "jylsh" to xzveh.jylsh,
                    "cdh" to PrefUtil.getString("sfLaneValue","")
            ))
            // A TypeToken keeps the generic type, so Gson can build CheckItem objects inside
            // MsgData.
            val type = object : TypeToken<MsgData<List<CheckItem>>>() {}.type
            val msg: MsgData<List<CheckItem>> = gson.fromJson(result, type)
            uiThread {
                progressDialog.dismiss()
                when {
                    // Any positive code opens the detail screen; zero or a negative code shows the
                    // code and message in an alert.
                    msg.code!!>0 -> {
                        startActivity<SurfaceCheckDetailActivity>("data" to Bundle().apply{
                            putString("sfqyqhpz",msg.msg)
                            putLong("serverTime",serverTime!!)
                            putLong("serverPdaTime",serverPdaTime!!)
                            putParcelable("carData",xzveh)
                            // The items go as a Parcelable array, with the message passed on under
                            // "sfqyqhpz".
                            putParcelableArray("itemList", msg.data!!.toTypedArray())
                        })
                    }
                    else -> {
                        alert {
                            title="提示"
                            message="[${msg.code}]:${msg.msg}"
                            positiveButton("确定"){

                            }
                        }.show()
                        // A code of -1 reloads the vehicle list right away
                        if (msg.code!! == -1) {
                            refreshLayout.autoRefresh()
                        }
                    }
                }
            }
        }
    }
}
