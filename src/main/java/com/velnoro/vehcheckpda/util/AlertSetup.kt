/*
 * Turns an Anko alert builder into a one-button notice whose text comes from SystemUtil.message
 * for the given MsgData. The positive button runs positiveEvent.
 */
package com.velnoro.vehcheckpda.util

import android.content.DialogInterface

import com.velnoro.vehcheckpda.entity.MsgData

import org.jetbrains.anko.AlertBuilder

class AlertSetup(private val data: MsgData<*>, private val positiveEvent: () -> Unit, private val canCancel: Boolean) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(alertBuilder: AlertBuilder<out DialogInterface>) = alertBuilder.run {
        this.title = "提示"
        this.message = SystemUtil.message(data)
        // AlertNoopEvent can be passed as positiveEvent when confirming should only close the
        // dialog.
        positiveButton("确定") {
            positiveEvent()
        }
        // A dialog that may not be cancelled is shown again when dismissed
        if (!canCancel) onCancelled { show() }
    }
}
