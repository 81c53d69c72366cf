/*
 * Holds MQTT constants and builds connection options whose credentials come from preferences,
 * falling back to string resources.
 */
package com.velnoro.vehcheckpda.util

import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.application.MyApplication
import org.eclipse.paho.client.mqttv3.MqttConnectOptions

object MQTTConfig {
    const val myTopic = "topic"             //要订阅的主题
    const val qos = 1                       //品质
    const val USERNAME = "mqttUsername"     //用户名(设置项,默认值见R.string.mqttUsername)
    const val PASSWORD = "mqttPassword"     //密码(设置项,默认值见R.string.mqttPassword)
    const val ERROR = -1                    //错误
    const val OFFLINE = 1                   //离线

    /**
     * Because this is a getter, each access builds a fresh MqttConnectOptions and rereads the
     * stored username and password. Clean session is on, the connection timeout is 4 seconds and
     * keep-alive is 20 seconds.
     */
    val options: MqttConnectOptions get() {
        val options = MqttConnectOptions()
        options.isCleanSession = true
        options.connectionTimeout = 4
        options.keepAliveInterval = 20
        // MyApplication.instance() must already be set, or !! throws here.
        options.userName = PrefUtil.getString(USERNAME, MyApplication.instance()!!.getString(R.string.mqttUsername))
        options.password = PrefUtil.getString(PASSWORD, MyApplication.instance()!!.getString(R.string.mqttPassword)).toCharArray()
        return options
    }
}
