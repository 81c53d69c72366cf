/*
 * Makes a progress dialog impossible to dismiss by back press or outside touch.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.app.ProgressDialog

/**
 * 不可取消的对话框
 */
object NonCancelableDialog : (ProgressDialog) -> Unit {
    override fun invoke(progressDialog: ProgressDialog) {
        progressDialog.setCancelable(false)//不能手动取消
    }
}
