/*
 * Builds the main menu grid, picking its item set from MyApplication.isCyzd, and opens the check
 * screens with the checkpoint lane and server time packed into a "data" bundle. On start it
 * fetches the checkpoint lane configuration and then, only after that succeeds, the server time.
 * Each fetch runs on a background thread behind one shared progress dialog, and any failure leads
 * to a common retry-or-return alert. It also opens an MQTT client, announces this session's id,
 * device id and user on "topic", and sends a force-offline broadcast when another session
 * announces the same user or device. A "broadcast.mqtt" broadcast with type "connect" retries the
 * MQTT connection, and onDestroy unregisters that receiver and releases the client.
 */
package com.velnoro.vehcheckpda

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.SimpleAdapter
import com.velnoro.vehcheckpda.activity.cyzd.CybpActivity
import com.velnoro.vehcheckpda.activity.cyzd.QueryAnnouncementActivity
import com.velnoro.vehcheckpda.activity.cyzd.SurfaceCheckActivity
import com.velnoro.vehcheckpda.activity.xhkz.ChassisCheckActivity
import com.velnoro.vehcheckpda.activity.xhkz.ChassisDynamicCheckActivity
import com.velnoro.vehcheckpda.activity.xhkz.RoadSnapActivity
import com.velnoro.vehcheckpda.activity.xhkz.SlopeSnapActivity
import com.velnoro.vehcheckpda.application.MyApplication
import com.velnoro.vehcheckpda.base.CommonActivity
import com.velnoro.vehcheckpda.broadcast.MainReceiver
import com.velnoro.vehcheckpda.entity.Lane
import com.velnoro.vehcheckpda.entity.MQTTData
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.util.MQTTConfig
import com.velnoro.vehcheckpda.util.PrefUtil
import com.velnoro.vehcheckpda.util.SystemUtil
import com.velnoro.vehcheckpda.util.WebServiceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread
import java.util.UUID

/**
 * lane is null until getCheckPointData succeeds, and serverTime and serverPdaTime are null until
 * getServerTime succeeds; the menu handlers unwrap the time fields with !!.
 */
class MainActivity : CommonActivity() {
    //调用详细及界面的Lane
    var lane: Lane? = null
    //进度条
    var progressDialog: ProgressDialog? = null
    //人员类型
    private var rylb = ""
    //服务器时间
    var serverTime: Long? = null
    //获取服务器时间时手机的开机时长(elapsedRealtime)
    var serverPdaTime: Long? = null

    /**
     * A new random id is made for each activity instance. It serves as the MQTT client id and goes
     * into the announcement, so messageArrived can tell this session's own echo from other
     * sessions.
     */
    val clientId = UUID.randomUUID().toString()
    /**
     * Created in initMQTT before connect() first runs; connect, the callbacks and onDestroy all
     * work on this one instance.
     */
    var client: MqttAndroidClient? = null
    //重新连接MQTT的广播接收器
    private var mqttReceiver: BroadcastReceiver? = null

    @SuppressLint("MissingPermission", "HardwareIds", "SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Created here and hidden at once; getCheckPointData and getServerTime reuse it by
        // changing the message and showing it again. It is not cancelable, so it stays up until a
        // request finishes.
        progressDialog = indeterminateProgressDialog("") {
            setCancelable(false)
        }
        progressDialog!!.dismiss()

        // The menu checks test this with contains, so a value such as "08,12" passes both the "08"
        // and the "12" checks.
        rylb = PrefUtil.getString("rylb", "").trim()

        init()
    }

    /**
     * 初始化方法
     */
    private fun init() {
        // initGui reads rylb, which onCreate has already loaded. initMQTT must create the client
        // before the receiver below can call connect().
        initGui()
        initData()
        initMQTT()

        //注册广播(用于重新连接MQTT)
        mqttReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.getStringExtra("type")) {
                    "connect" -> connect()
                }
            }
        }
        // Registered after initMQTT, so client is already set when a "connect" broadcast arrives.
        registerReceiver(mqttReceiver, IntentFilter("broadcast.mqtt"))
    }

    /**
     * 初始化Gui组件
     */
    private fun initGui() {
        val lstImageItem: ArrayList<Map<String, Any>> = ArrayList()

        // The order of insertion decides each item's grid position, and the click handler below
        // dispatches on those same positions.
        if (MyApplication.isCyzd) {
            //外检查验
            lstImageItem.add(mapOf<String, Any>("ItemImage" to R.drawable.wjcy, "ItemText" to "外检查验"))

            //补拍
            lstImageItem.add(mapOf<String, Any>("ItemImage" to R.drawable.cybp, "ItemText" to "查验补拍"))

            //公告查询
            lstImageItem.add(mapOf<String, Any>("ItemImage" to R.drawable.ggcx, "ItemText" to "公告查询"))
        } else {
            //动态底盘检查
            lstImageItem.add(mapOf<String, Any>("ItemImage" to R.drawable.dpdtjy, "ItemText" to "底盘动态检验"))
            //底盘检验
            lstImageItem.add(mapOf<String, Any>("ItemImage" to R.drawable.dpjy, "ItemText" to "底盘检验"))

            //路试抓拍
            lstImageItem.add(mapOf<String, Any>("ItemImage" to R.drawable.lszp, "ItemText" to "路试抓拍"))
            //驻坡抓拍
            lstImageItem.add(mapOf<String, Any>("ItemImage" to R.drawable.zpzp, "ItemText" to "驻坡抓拍"))

            // Appended last, so the four items above keep positions 0 to 3.
            if (PrefUtil.getSp().getBoolean("isMeasureAvailable", false)) {
                //尺寸测量
                lstImageItem.add(mapOf<String, Any>("ItemImage" to R.drawable.chassis, "ItemText" to "外廓尺寸测量"))
            }
        }

        // The parallel from/to arrays bind each map's "ItemImage" and "ItemText" to the matching
        // views in night_item.
        val saImageItems = SimpleAdapter(
                this,
                lstImageItem,
                R.layout.night_item,
                arrayOf("ItemImage", "ItemText"),
                intArrayOf(R.id.ItemImage, R.id.ItemText))

        findViewById<GridView>(R.id.gridview).adapter = saImageItems
        //添加点击
        findViewById<GridView>(R.id.gridview).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, clickedView: View?, position: Int, id: Long) {
                // Uses the same flag as initGui, so position means the same item in both lists.
                if (MyApplication.isCyzd) {
                    when (position) {
                        0 -> {
                            //查验
                            startActivity(Intent(this@MainActivity, SurfaceCheckActivity::class.java).putExtra("data", Bundle().also {
                                it.putParcelable("lane", lane)
                                it.putLong("serverTime", serverTime!!)
                                it.putLong("serverPdaTime", serverPdaTime!!)
                            }))
                        }
                        1 -> {
                            // 查验补拍
                            startActivity(
                                Intent(
                                    this@MainActivity,
                                    CybpActivity::class.java
                                ).putExtra("data", Bundle().also {
                                    it.putLong("serverTime", serverTime!!)
                                    it.putLong("serverPdaTime", serverPdaTime!!)
                                })
                            )
                        }
                        2 -> {
                            // 公告查询
                            startActivity(Intent(this@MainActivity, QueryAnnouncementActivity::class.java))
                        }
                    }
                } else {
                    when (position) {
                        0 -> {
                            //底盘动态检验
                            if (!rylb.contains("11") && !rylb.contains("08")) {
                                toastNoPermission()
                            } else {
                                startActivity(
                                    Intent(
                                        this@MainActivity,
                                        ChassisDynamicCheckActivity::class.java
                                    ).putExtra("data", Bundle().also {
                                        it.putLong("serverTime", serverTime!!)
                                        it.putLong("serverPdaTime", serverPdaTime!!)
                                        it.putParcelable("lane", lane)
                                    })
                                )
                            }
                        }
                        1 -> {
                            //底盘检查
                            if (rylb.contains("12")) {
                                startActivity(
                                    Intent(
                                        this@MainActivity,
                                        ChassisCheckActivity::class.java
                                    ).putExtra("data", Bundle().also {
                                        it.putLong("serverTime", serverTime!!)
                                        it.putParcelable("lane", lane)
                                    })
                                )
                            } else {
                                toastNoPermission()
                            }
                        }
                        2 -> {
                            //路试抓拍
                            if (!rylb.contains("15") && !rylb.contains("08")) {
                                toastNoPermission()
                            } else {
                                //路试抓拍
                                startActivity(
                                    Intent(
                                        this@MainActivity,
                                        RoadSnapActivity::class.java
                                    ).putExtra("data", Bundle().also {
                                        it.putLong("serverTime", serverTime!!)
                                        it.putParcelable("lane", lane)
                                    })
                                )
                            }
                        }
                        3 -> {
                            //驻坡抓拍
                            if (!rylb.contains("15") && !rylb.contains("08")) {
                                toastNoPermission()
                            } else {
                                startActivity(
                                    Intent(
                                        this@MainActivity,
                                        SlopeSnapActivity::class.java
                                    ).putExtra("data", Bundle().also {
                                        it.putLong("serverTime", serverTime!!)
                                        it.putParcelable("lane", lane)
                                    })
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 没有权限
     */
    private fun toastNoPermission() {
        toast("您无权限使用此功能!")
    }

    private fun initData() {
        getCheckPointData()
    }

    /**
     * 获取查验点配置信息
     */
    fun getCheckPointData() {
        // The dialog is shown before the background call and dismissed in every outcome: the
        // uiThread block or loadFailed.
        progressDialog!!.setMessage("正在获取查验点配置信息...")
        progressDialog!!.show()
        // loadFailed is the exception handler, so a failed request or unparseable JSON ends in the
        // same alert as an error code.
        doAsync(::loadFailed) {
            //获取查验点配置信息
            val str = WebServiceUtil.getFromVehCheckService("reqVehCheckLaneInfosNew")
            // The anonymous TypeToken keeps the generic MsgData<Lane> type for Gson.
            val msgData: MsgData<Lane> = Gson().fromJson(str, object : TypeToken<MsgData<Lane?>?>() {}.type)
            uiThread {
                progressDialog!!.dismiss()
                // A code above zero counts as success.
                if (msgData.code!! > 0) {
                    //获取成功
                    lane = msgData.data
                    // The server time is fetched only after the lane succeeds, chaining the two
                    // loads.
                    getServerTime()
                } else {
                    //获取失败
                    failAlert(msgData)
                }
            }
        }
    }

    /**
     * 此处为获取查验点配置信息及服务器时间方法的统一失败提示弹窗
     */
    fun failAlert(msgData: MsgData<*>) {
        // Both fetches share this alert. Retry always restarts from getCheckPointData, so a
        // server-time failure reloads the lane as well.
        alert {
            title = "提示"
            message = "[${msgData.code}]:${msgData.msg}"
            positiveButton("重试") {
                it.dismiss()
                getCheckPointData()
            }
            // Cancelling by back or an outside tap reopens the alert, so the user must choose
            // retry or return.
            onCancelled { show() }
            negativeButton("返回") {
                it.dismiss()
                // Return goes back to LoginActivity and finishes this screen.
                startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                finish()
            }
        }.show()
    }

    /**
     * 后台加载抛出异常(如应答无法解析)时, 同样走失败提示弹窗
     */
    private fun loadFailed(e: Throwable) = runOnUiThread {
        // doAsync calls the handler off the UI thread, hence runOnUiThread for the dialog and the
        // alert.
        progressDialog!!.dismiss()
        // The exception text becomes the alert's message, so the user sees the error without an
        // error code.
        failAlert(MsgData<Any>(null, e.toString()))
    }

    /**
     * 获取服务器时间
     */
    fun getServerTime() {
        progressDialog!!.setMessage("正在获取服务器时间...")
        progressDialog!!.show()

        doAsync(::loadFailed) {
            val str = WebServiceUtil.getFromVehCheckService("reqCurrentServerTimeNew")
            // Same parsing pattern as the lane request, with a Long payload.
            val msgData: MsgData<Long> = Gson().fromJson(str, object : TypeToken<MsgData<Long?>?>() {}.type)
            uiThread {
                progressDialog!!.dismiss()
                if (msgData.code!! > 0) {
                    //获取成功
                    serverTime = msgData.data
                    // The response's msg is also saved under "zdjysjsfqy"; msg!! requires the
                    // server to send it.
                    PrefUtil.putString("zdjysjsfqy", msgData.msg!!)
                    // The time since boot is taken in the same callback as serverTime, pairing the
                    // two readings. elapsedRealtime does not change when the wall clock is
                    // adjusted.
                    serverPdaTime = SystemClock.elapsedRealtime()
                } else {
                    //获取失败
                    failAlert(msgData)
                }
            }
        }
    }

    /**
     * Runs on a background thread and connects only when not already connected, so repeated
     * "connect" broadcasts leave an open connection alone.
     */
    fun connect() {
        doAsync {
            if (!client!!.isConnected) {
                try {
                    client!!.connect(
                        MQTTConfig.options,
                        null,
                        object : IMqttActionListener {
                            override fun onSuccess(asyncActionToken: IMqttToken?) {
                                try {
                                    // The client subscribes to the same topic it publishes on, so
                                    // it receives its own announcement; messageArrived filters
                                    // that out by clientId.
                                    client!!.subscribe("topic", MQTTConfig.qos)

                                    // messageArrived on other devices parses payloads with Gson
                                    // into MQTTData, so this toString output is what they read.
                                    val message = MQTTData(clientId, SystemUtil.deviceId, PrefUtil.getString("wgjcjyy", "")).toString().toByteArray()
                                    val mqttMessage = MqttMessage(message)
                                    mqttMessage.qos = MQTTConfig.qos
                                    // Not retained, so the broker does not replay this
                                    // announcement to devices that subscribe later.
                                    mqttMessage.isRetained = false
                                    client!!.publish("topic", mqttMessage)
                                } catch (e: Exception) {
                                    SystemUtil.systemAlert(MQTTConfig.ERROR, e.message, this@MainActivity)
                                }
                            }

                            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                                // Shows the underlying cause's message when there is one,
                                // otherwise the exception's own message.
                                SystemUtil.systemAlert(MQTTConfig.ERROR, exception?.cause?.message ?: exception?.message, this@MainActivity)
                            }
                        }
                    )
                } catch (e: Exception) {
                    SystemUtil.systemAlert(MQTTConfig.ERROR, e.message, this@MainActivity)
                }

            }
        }
    }

    /**
     * 初始化mqtt连接
     */
    private fun initMQTT() {
        client = MqttAndroidClient(
            this,
            "tcp://" + PrefUtil.getString("weburl", "").split(":")[0] + ":61613",
            clientId
        )

        connect()

        client!!.setCallback(object : MqttCallback {
            override fun messageArrived(topic: String?, message: MqttMessage?) {
                // Parses the payload as UTF-8 JSON into MQTTData, the same form connect publishes.
                val msg = Gson().fromJson(message!!.payload.toString(Charsets.UTF_8), MQTTData::class.java)
                // Skips this session's own announcement.
                if (msg.clientId != clientId) {
                    // The user match is checked before the device match, so a message that matches
                    // both sends only the account message.
                    if (msg.user == PrefUtil.getString("wgjcjyy", "")) {
                        forceOffline("您的账号在别的设备终端登录,您已被强制退出!")
                    } else if (msg.deviceId == SystemUtil.deviceId) {
                        forceOffline("检测到当前设备注册序列号已被其他终端盗用,您已被强制退出!")
                    }
                }
            }

            override fun connectionLost(cause: Throwable?) {
                if (!isDestroyed) {
                    // No alert is shown once the activity is destroyed.
                    SystemUtil.systemAlert(MQTTConfig.ERROR, cause?.message, this@MainActivity)
                }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistered first, so no late broadcast can call connect() during teardown.
        unregisterReceiver(mqttReceiver)
        // disconnect may throw MqttException; catching it lets unregisterResources still run.
        try {
            client?.disconnect()
        } catch (e: MqttException) {
            e.printStackTrace()
        }
        client?.unregisterResources()
    }

    private fun forceOffline(msg: String) {
        // An explicit intent to MainReceiver, carrying the text under "msg" inside the "data"
        // bundle.
        sendBroadcast(Intent(this, MainReceiver::class.java).putExtra("data", Bundle().also { it.putString("msg", msg) }))
    }
}
