/*
 * Shows the message from the launching intent's "msg" extra with two ways out: back, which
 * finishes every activity through MyApplication.finishAll and restarts at SplashActivity, and
 * reconnect, which closes the dialog and broadcasts a "connect" request on the "broadcast.mqtt"
 * action.
 */
package com.velnoro.vehcheckpda

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.velnoro.vehcheckpda.application.MyApplication
import com.velnoro.vehcheckpda.base.CommonActivity
import com.velnoro.vehcheckpda.util.MQTTConfig

class DialogActivity : CommonActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog)

        // A missing "type" extra yields MQTTConfig.ERROR, the only value for which the reconnect
        // button is made visible.
        val type:Int = intent.getIntExtra("type", MQTTConfig.ERROR)
        var msg:String? = intent.getStringExtra("msg")

        var msgTv = this.findViewById<TextView>(R.id.msg)
        msgTv.text = msg

        if (type == MQTTConfig.ERROR) {
            var btn = this.findViewById<Button>(R.id.recon)
            btn.visibility = View.VISIBLE

            this.findViewById<Button>(R.id.recon).setOnClickListener {
                finish()
                val reintent = Intent("broadcast.mqtt")
                reintent.putExtra("type", "connect")
                sendBroadcast(reintent)
            }
        }
        this.findViewById<Button>(R.id.back).setOnClickListener {
            MyApplication.finishAll()
            // NEW_TASK is needed because the start goes through the application object, not an
            // activity.
            MyApplication.instance()!!.startActivity(Intent(MyApplication.instance(), SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
