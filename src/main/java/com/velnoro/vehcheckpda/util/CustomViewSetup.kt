/*
 * Alert builder configuration that only sets the given view as the dialog's custom content. It
 * adds no title or buttons.
 */
package com.velnoro.vehcheckpda.util

import android.content.DialogInterface
import android.view.View

import org.jetbrains.anko.AlertBuilder

class CustomViewSetup(private val dialogView: View) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(alertBuilder: AlertBuilder<out DialogInterface>) = alertBuilder.run {
        alertBuilder.customView = dialogView
    }
}
