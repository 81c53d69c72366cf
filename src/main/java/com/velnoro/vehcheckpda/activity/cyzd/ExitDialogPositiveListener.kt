/*
 * Confirm handler for the retake alert, reaching the activity through the builder that created it.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.content.DialogInterface

class ExitDialogPositiveListener(private val builder: ExitDialogBuilder):(DialogInterface)->Unit {

    override fun invoke(dialog: DialogInterface) {
        //重置调用系统拍照成功标志，然后重新拍照
        builder.activity.imageItemList!![builder.activity.currentImageId!!]["iscallsystemok"] = "0"
        // Throws if imageItemList, currentImageId or the entry's type is null.
        builder.activity.doCallSystemGetPhoto(builder.activity.imageItemList!![builder.activity.currentImageId!!]["type"]!!)
    }
}
