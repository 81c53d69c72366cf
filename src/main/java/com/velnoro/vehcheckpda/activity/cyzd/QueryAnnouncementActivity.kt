/*
 * Reads the text of two input fields and passes it, together with a progress dialog, to
 * SystemUtil.queryAnnouncement, which runs the announcement search. The dialog is created once in
 * onCreate and reused for every query.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.app.ProgressDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.base.BaseActivity
import com.velnoro.vehcheckpda.util.SystemUtil
import org.jetbrains.anko.indeterminateProgressDialog

class QueryAnnouncementActivity : BaseActivity() {

    private var progressDialog:ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_query_announcement)
        progressDialog = indeterminateProgressDialog("") {
            setCancelable(false)
        }
        // The Anko helper shows the dialog as soon as it is built, so it is dismissed at once and
        // kept only for later queries.
        progressDialog!!.dismiss()
        init()
    }

    private fun init() {
        initListener()
    }

    private fun initListener() {
        //检索公告
        findViewById<Button>(R.id.qa_query).setOnClickListener {
            // The message is set before the call so it is already in place whenever the dialog is
            // displayed.
            progressDialog!!.setMessage("正在根据查询条件检索公告...")
            val clpp = findViewById<EditText>(R.id.qa_clpp1).text.toString()
            val clxh = findViewById<EditText>(R.id.qa_clxh).text.toString()

            SystemUtil.queryAnnouncement(this, clpp, clxh, progressDialog!!)
        }
    }
}
