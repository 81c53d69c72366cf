package com.velnoro.vehcheckpda.util

import org.eclipse.paho.client.mqttv3.MqttConnectOptions

object MQTTConfig {
    const val myTopic = "topic"             //要订阅的主题
    const val qos = 1                       //品质
    const val USERNAME = "admin"            //用户名
    const val PASSWORD = "password"         //密码
    const val ERROR = -1                    //错误
    const val OFFLINE = 1                   //离线

    val options: MqttConnectOptions get() {
        val options = MqttConnectOptions()
        options.isCleanSession = true
        options.connectionTimeout = 4
        options.keepAliveInterval = 20
        options.userName = USERNAME
        options.password = PASSWORD.toCharArray()
        return options
    }
}
