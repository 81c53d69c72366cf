/*
 * Builds a confirmation dialog that shows msg. Cancel just closes it, while confirm finishes the
 * given activity rather than the whole process.
 */
package com.velnoro.vehcheckpda.util

import android.content.DialogInterface
import android.support.v7.app.AppCompatActivity

import org.jetbrains.anko.AlertBuilder

class ExitAlertBuilder(private val msg: String, private val activity: AppCompatActivity) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(alertBuilder: AlertBuilder<out DialogInterface>) = alertBuilder.run {
        this.title = "提示"
        this.message = msg
        negativeButton("取消") { }
        positiveButton("确定") { activity.finish() }
    }

}
