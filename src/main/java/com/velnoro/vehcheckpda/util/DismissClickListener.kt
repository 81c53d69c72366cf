/*
 * Click listener that only closes the given dialog when its view is clicked.
 */
package com.velnoro.vehcheckpda.util

import android.content.DialogInterface
import android.view.View

class DismissClickListener(private val alert: DialogInterface) : View.OnClickListener {
    override fun onClick(view: View) {
        alert.dismiss()
    }
}
