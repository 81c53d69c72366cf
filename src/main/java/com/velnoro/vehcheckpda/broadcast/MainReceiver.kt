/*
 * Receives the forced-offline notice that MainActivity sends when another terminal logs in with
 * the same user or device id, and shows it in DialogActivity without a reconnect button.
 */
package com.velnoro.vehcheckpda.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.velnoro.vehcheckpda.util.MQTTConfig
import com.velnoro.vehcheckpda.util.SystemUtil

class MainReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        SystemUtil.systemAlert(MQTTConfig.OFFLINE, intent.getBundleExtra("data")!!.getString("msg"), null)
    }
}
