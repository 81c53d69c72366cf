/*
 * Singleton configuration for an exit confirmation dialog. Confirming kills the current process by
 * its own pid and then calls System.exit. Cancelling only closes the dialog.
 */
package com.velnoro.vehcheckpda.util

import android.content.DialogInterface
import android.os.Process

import org.jetbrains.anko.AlertBuilder

object ExitConfirmAlert : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(alertBuilder: AlertBuilder<out DialogInterface>) = alertBuilder.run {
        this.message = "确定要退出吗?"
        this.title = "提示"
        positiveButton("确认") {
            Process.killProcess(Process.myPid())
            System.exit(0)
        }
        negativeButton("取消") {}
    }
}
