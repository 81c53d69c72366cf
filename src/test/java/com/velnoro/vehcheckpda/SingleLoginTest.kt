/*
 * Tests MainActivity's single-login handling over MQTT, using plain Paho clients on a local broker
 * to play other terminals. startMain writes the signed-in user to prefs, registers MqttService's
 * binder so the activity's MqttAndroidClient can bind, and launches MainActivity. topActivity sets
 * the running-task list that SystemUtil.systemAlert reads to decide whether a dialog may be shown.
 * Each test waits for the app's own login notice to reach a listening client before it acts.
 * closeMain waits for the connect to finish, destroys the activity and waits until the broker no
 * longer lists its client id, so no connection carries over into the next test.
 */
package com.velnoro.vehcheckpda

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.velnoro.vehcheckpda.entity.MQTTData
import com.velnoro.vehcheckpda.util.PrefUtil
import com.velnoro.vehcheckpda.util.SystemUtil
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.android.service.MqttService
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandIn
import java.util.concurrent.CopyOnWriteArrayList

/** Signs in as [user] the way LoginActivity leaves the settings, hands MqttService to the bind, opens MainActivity. */
internal fun AppTest.startMain(user: String = "张明", rylb: String = "08,11,12,15"): ActivityController<MainActivity> {
    SystemUtil.initData()
    // commit() writes synchronously, so MainActivity sees the user and rylb as soon as it is
    // created.
    PrefUtil.getSp().edit().putString("wgjcjyy", user).putString("rylb", rylb).commit()
    // Robolectric does not start services on bind, so the binder is taken from a created
    // MqttService and registered for that component name; bindService from the MQTT client then
    // receives it.
    val binder = Robolectric.buildService(MqttService::class.java).create().get().onBind(Intent())
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MqttService::class.java), binder)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** The host's running task list, as SystemUtil.systemAlert reads it. */
internal fun AppTest.topActivity(cls: Class<*>) {
    // Only topActivity is filled in, and setTasks replaces the whole list with this single task.
    val task = ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(app, cls) }
    shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(task))
}

internal fun AppTest.closeMain(main: ActivityController<MainActivity>?) {
    // Returns at once for a test that never started MainActivity or has already destroyed it, so
    // the @After step can always call it.
    if (main == null || main.get().isDestroyed) return
    // Its connect must have ended first: a client disconnected while connecting fails in onSuccess and alerts.
    val connectToken = MqttAndroidClient::class.java.getDeclaredField("connectToken").apply { isAccessible = true }
    waitFor("connect ended") { (connectToken.get(main.get().client) as IMqttToken?)?.isComplete == true }
    main.pause().stop().destroy()
    // Its disconnect must reach the broker before the next test signs in.
    waitFor("disconnected") { main.get().clientId !in StandIn.mqttClients }
}

class SingleLoginTest : AppTest() {
    /**
     * Stays null until a test calls startMain, so close() also runs cleanly after a test that
     * failed early.
     */
    private var main: ActivityController<MainActivity>? = null
    /**
     * Every client created by client() is kept here so that close() can disconnect and close it.
     */
    private val clients = ArrayList<MqttClient>()
    /**
     * Paho's callback thread adds to this list while the test thread reads it inside waitFor, so
     * it needs a copy-on-write list.
     */
    private val heard: MutableList<MQTTData> = CopyOnWriteArrayList()

    @After
    fun close() {
        closeMain(main)
        // Each client has its own try, so an exception from one client does not stop the others
        // from being closed.
        clients.forEach { c -> try { if (c.isConnected) c.disconnect() ; c.close() } catch (e: Exception) { } }
    }

    /** Another terminal on the broker; it hears every message on "topic". */
    private fun client(id: String = "other-" + System.nanoTime(), listen: Boolean = true): MqttClient {
        val c = MqttClient("tcp://127.0.0.1:61613", id, MemoryPersistence())
        clients.add(c)
        // A clean session keeps no subscriptions or queued messages on the broker from one run to
        // the next.
        c.connect(MqttConnectOptions().apply { userName = "admin"; password = "password".toCharArray(); isCleanSession = true })
        // Each QoS 1 payload on "topic" is parsed from UTF-8 JSON into MQTTData; the app's login
        // notices arrive this way.
        if (listen) c.subscribe("topic", 1) { _, m -> heard.add(com.google.gson.Gson().fromJson(String(m.payload, Charsets.UTF_8), MQTTData::class.java)) }
        return c
    }

    /**
     * Messages are sent with QoS 1 and are not retained, so a client that subscribes later does
     * not get them.
     */
    private fun publish(c: MqttClient, json: String) = c.publish("topic", json.toByteArray(), 1, false)

    private fun dialog(): DialogActivity {
        // The dialog is started from an MQTT callback, so the test polls for it; peek leaves the
        // intent queued until nextStartedActivity takes it.
        waitFor("DialogActivity") { shadowOf(app).peekNextStartedActivity()?.component?.className == DialogActivity::class.java.name }
        return start(DialogActivity::class.java, shadowOf(app).nextStartedActivity)
    }

    private fun text(d: DialogActivity) = d.findViewById<TextView>(R.id.msg).text.toString()

    @Test
    fun anotherTerminalWithTheSameUserForcesThisOneOffline() {
        val other = client()
        main = startMain()
        val a = main!!.get()
        // Waits until the notice carries all three of the app's values, which shows that its
        // connection is up.
        waitFor("login notice") { heard.any { it.clientId == a.clientId && it.user == "张明" && it.deviceId == DEVICE_ID } }
        topActivity(MainActivity::class.java)

        // A different clientId with the same user and no deviceId triggers the forced-offline
        // message.
        publish(other, """{"clientId":"x","user":"张明"}""")
        val d = dialog()
        assertEquals("您的账号在别的设备终端登录,您已被强制退出!", text(d))
        // A forced logout gets no reconnect button.
        assertEquals(View.GONE, d.findViewById<Button>(R.id.recon).visibility)

        // Going back finishes both MainActivity and the dialog and starts SplashActivity again.
        d.findViewById<Button>(R.id.back).performClick()
        assertTrue(a.isFinishing && d.isFinishing)
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aLostConnectionOffersReconnectWhichConnectsAgain() {
        val other = client()
        main = startMain()
        val a = main!!.get()
        // Exactly one notice so far; the later counts of 2 and 3 then each prove one further
        // successful connect.
        waitFor("login notice") { heard.count { it.clientId == a.clientId } == 1 }
        topActivity(MainActivity::class.java)

        // A second connection under the app's client id makes the broker drop the app's one; the
        // app shows the reconnect dialog and tries once at once, which drops the thief in turn.
        client(a.clientId, listen = false)
        val d = dialog()
        assertTrue(text(d).startsWith("连接服务器失败："))
        assertEquals(View.VISIBLE, d.findViewById<Button>(R.id.recon).visibility)
        // A second login notice from the same client id shows that the immediate retry connected.
        waitFor("retried at once") { a.client!!.isConnected && heard.count { it.clientId == a.clientId } == 2 }

        // Lost again while the dialog is on top: no second dialog, no retry; the reconnect button connects.
        topActivity(DialogActivity::class.java)
        // Connecting under the app's id drops the app, and the disconnect then frees that id so
        // that the reconnect button can succeed.
        client(a.clientId, listen = false).disconnect()
        waitFor("app offline") { !a.client!!.isConnected }
        assertNull(shadowOf(app).peekNextStartedActivity())
        d.findViewById<Button>(R.id.recon).performClick()
        assertTrue(d.isFinishing)
        waitFor("reconnected") { a.client!!.isConnected && heard.count { it.clientId == a.clientId } == 3 }
    }

    @Test
    fun onlyAnotherClientWithThisUserOrThisDeviceCounts() {
        val other = client()
        main = startMain()
        val a = main!!.get()
        waitFor("login notice") { heard.any { it.clientId == a.clientId } }
        topActivity(MainActivity::class.java)

        // The app's own notice (same clientId) must be ignored.
        publish(other, MQTTData(a.clientId, DEVICE_ID, "张明").toString())
        // Neither the user nor the device matches, so this message is ignored.
        publish(other, """{"clientId":"y","user":"李华","deviceId":"860000000000002"}""")
        // Same device with a different user: this is the only message that raises a dialog, and it
        // shows the device-theft message.
        publish(other, """{"clientId":"z","user":"李华","deviceId":"$DEVICE_ID"}""")
        val d = dialog()
        assertEquals("检测到当前设备注册序列号已被其他终端盗用,您已被强制退出!", text(d))
        assertEquals(View.GONE, d.findViewById<Button>(R.id.recon).visibility)
        // Nothing else was started, so the first two messages caused no dialog.
        assertNull(shadowOf(app).peekNextStartedActivity())
    }
}
