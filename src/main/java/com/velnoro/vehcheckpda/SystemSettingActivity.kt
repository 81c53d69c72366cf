package com.velnoro.vehcheckpda

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import com.velnoro.vehcheckpda.base.CommonActivity
import com.velnoro.vehcheckpda.util.PrefUtil

class SystemSettingActivity : CommonActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_setting)

        init()
    }

    private fun init() {
        initWidget()
    }

    private fun initWidget() {
        // Registered before the stored flag is applied, so setting isChecked to true below also
        // runs this listener.
        findViewById<CheckBox>(R.id.cb_is_measure_equipment_available).setOnCheckedChangeListener { buttonView, isChecked ->
            val measureUrl = findViewById<LinearLayout>(R.id.ll_measure_address)
            measureUrl.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        // A false or absent flag leaves the checkbox and the row as the layout defines them.
        if (PrefUtil.getBoolean("isMeasureAvailable", false)) {
            val measureUrl = findViewById<LinearLayout>(R.id.ll_measure_address)
            measureUrl.visibility = View.VISIBLE
            findViewById<CheckBox>(R.id.cb_is_measure_equipment_available).isChecked = true
        }

        findViewById<EditText>(R.id.fwdz).setText(PrefUtil.getString("weburl", ""))
        findViewById<EditText>(R.id.et_measure_address).setText(PrefUtil.getString("measureUrl", ""))

        findViewById<EditText>(R.id.ftpdz).setText(PrefUtil.getString("ftpUrl", ""))
        findViewById<EditText>(R.id.ftpuser).setText(PrefUtil.getString("username", ""))
        findViewById<EditText>(R.id.ftppw).setText(PrefUtil.getString("password", ""))
        findViewById<EditText>(R.id.jcx).setText(PrefUtil.getString("jcxdh", ""))
        findViewById<EditText>(R.id.ftpdk).setText(PrefUtil.getString("ftpPort", ""))

        findViewById<Button>(R.id.systembaocun).setOnClickListener {
            // Unticking clears only the flag, so the old "measureUrl" is kept and reappears in the
            // field on the next visit.
            if (findViewById<CheckBox>(R.id.cb_is_measure_equipment_available).isChecked) {
                PrefUtil.putBoolean("isMeasureAvailable", true)
                PrefUtil.putString("measureUrl", findViewById<EditText>(R.id.et_measure_address).text.toString().trim())
            } else {
                PrefUtil.putBoolean("isMeasureAvailable", false)
            }

            // Each value is trimmed, and the port is stored as a string like the others.
            PrefUtil.putString("weburl", findViewById<EditText>(R.id.fwdz).text.toString().trim())

            PrefUtil.putString("ftpUrl", findViewById<EditText>(R.id.ftpdz).text.toString().trim())
            PrefUtil.putString("ftpPort", findViewById<EditText>(R.id.ftpdk).text.toString().trim())
            PrefUtil.putString("username", findViewById<EditText>(R.id.ftpuser).text.toString().trim())
            PrefUtil.putString("password", findViewById<EditText>(R.id.ftppw).text.toString().trim())
            PrefUtil.putString("jcxdh", findViewById<EditText>(R.id.jcx).text.toString().trim())

            // Closes only after every put has been issued.
            finish()
        }
        findViewById<Button>(R.id.button_cancel1).setOnClickListener {
            finish()
        }
    }
}
