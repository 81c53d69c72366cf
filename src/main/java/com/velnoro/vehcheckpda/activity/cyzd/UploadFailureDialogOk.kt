/*
 * Confirm action of the upload failure alert; it only lets the dialog close.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.content.DialogInterface

object UploadFailureDialogOk : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        //do nothing
    }

}
