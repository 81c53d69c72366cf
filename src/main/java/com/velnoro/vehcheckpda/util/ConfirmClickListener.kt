/*
 * Closes the dialog and stores the spinner's selected position and the nums entry at that position
 * in preferences, then runs event. nums must line up with the spinner items.
 */
package com.velnoro.vehcheckpda.util

import android.content.DialogInterface
import android.view.View
import android.widget.Spinner

class ConfirmClickListener(private val alert: DialogInterface, private val spinner: Spinner, private val nums: Array<String>, private val event: () -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        this.alert.dismiss()
        PrefUtil.putInt("sfLaneId", spinner.selectedItemPosition)
        PrefUtil.putString("sfLaneValue", nums[spinner.selectedItemPosition])
        event()
    }
}
