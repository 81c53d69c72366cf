/*
 * Cancel handler for the retake alert; it changes no state.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.content.DialogInterface

object ExitDialogNegativeListener:(DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {
        //这个分支代表用户点击取消按钮，什么都不做
    }
}
