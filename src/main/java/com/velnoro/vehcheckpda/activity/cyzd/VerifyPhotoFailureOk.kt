/*
 * Confirm action of the verification failure alert; it only lets the dialog close.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.content.DialogInterface

object VerifyPhotoFailureOk:(DialogInterface)->Unit {
    override fun invoke(dialog: DialogInterface) {
        //do nothing
    }

}
