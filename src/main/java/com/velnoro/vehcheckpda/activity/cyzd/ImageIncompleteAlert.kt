/*
 * Fills an alert listing the items whose photos are incomplete. The list is appended through its
 * toString, for example [A, B], and OK just closes.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * 提示未拍摄完全的照片
 */
class ImageIncompleteAlert(private val list: ArrayList<*>) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(alertBuilder: AlertBuilder<out DialogInterface>) {
        alertBuilder.setTitle("提示")
        alertBuilder.setMessage("以下照片未拍摄完全:\n" + list)
        alertBuilder.positiveButton("确定") {}
    }
}
