/*
 * Edits either the four car fields plus advice, or a single remark, depending on the "flag" in the
 * caller's "data" bundle, and returns the edited text to the caller as an OK result. The same flag
 * decides both which views are shown at start and which keys are written back on save, so the two
 * branches in init and in the save listener must stay in step.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.base.BaseActivity

class MoreEditActivity : BaseActivity() {

    /**
     * Set once in init; the save listener checks it again so the returned keys match the fields
     * that were shown.
     */
    private var flag:Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_edit)
        init()
    }

    private fun init() {
        val data = intent.getBundleExtra("data")
        // Bundle.getInt gives 0 when "flag" is absent, so a caller that sends no flag gets the
        // full five-field form.
        flag = data.getInt("flag")
        if (flag == 0) {
            supportActionBar!!.title = "人工检验项"
            findViewById<EditText>(R.id.carLength).setText(data.getString("carLengthStr"))
            findViewById<EditText>(R.id.carWidth).setText(data.getString("carWidthStr"))
            findViewById<EditText>(R.id.carHeight).setText(data.getString("carHeightStr"))
            findViewById<EditText>(R.id.carQuality).setText(data.getString("carQualityStr"))
            findViewById<EditText>(R.id.advise).setText(data.getString("adviseStr"))
        } else {
            // Any non-zero flag, for example 1, reuses the advice box as a remark field and hides
            // the four car rows.
            supportActionBar!!.title = "备注"
            findViewById<EditText>(R.id.advise).setText(data.getString("adviseStr"))
            findViewById<TextView>(R.id.adviseTitle).text = "备注"
            findViewById<LinearLayout>(R.id.carLengthLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.carWidthLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.carHeightLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.carQualityLayout).visibility = View.GONE
        }

        findViewById<Button>(R.id.save).setOnClickListener {
            // This Intent is never started; it only carries the result back through setResult.
            val intent = Intent(this, SurfaceCheckDetailActivity::class.java)
            val bundle = Bundle()
            if (flag == 0) {
                bundle.putString("carLengthStr", findViewById<EditText>(R.id.carLength).text.toString())
                bundle.putString("carWidthStr", findViewById<EditText>(R.id.carWidth).text.toString())
                bundle.putString("carHeightStr", findViewById<EditText>(R.id.carHeight).text.toString())
                bundle.putString("carQualityStr", findViewById<EditText>(R.id.carQuality).text.toString())
                bundle.putString("adviseStr", findViewById<EditText>(R.id.advise).text.toString())
            } else {
                bundle.putString("adviseStr", findViewById<EditText>(R.id.advise).text.toString())
            }
            // The result uses the same "data" key and string keys that init reads, so the values
            // can go back and forth between the two screens unchanged.
            intent.putExtra("data", bundle)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        findViewById<Button>(R.id.cancel).setOnClickListener {
            // Finishing without setResult leaves the default canceled result, so no edited data is
            // returned.
            finish()
        }
    }

}
