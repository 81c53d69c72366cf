/*
 * Describes one photo entry with seven nullable strings and an optional Bitmap, and makes it
 * Parcelable so it can be passed through Android Parcels. The Parcel constructor and writeToParcel
 * must stay in step field by field, since a Parcel is read back purely by position.
 */
package com.velnoro.vehcheckpda.entity

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

data class PcbPhotoDes(
    var bh: String? = null,
    var clggbh: String? = null,
    var sxh: String? = null,
    var pc: String? = null,
    var ggrq: String? = null,
    var zpbh: String? = null,
    var gxrq: String? = null,
    @Transient var zp: Bitmap? = null,  // drawn from queryPcbPhotoNew later, never read from JSON
) : Parcelable {
    /**
     * Rebuilds an instance from a Parcel, passing the Bitmap class loader so the parcelled Bitmap
     * can be recreated.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelable<Bitmap>(Bitmap::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bh)
        parcel.writeString(clggbh)
        parcel.writeString(sxh)
        parcel.writeString(pc)
        parcel.writeString(ggrq)
        parcel.writeString(zpbh)
        parcel.writeString(gxrq)
        // The Bitmap still goes into the Parcel even though Gson skips it as transient, so it
        // survives parcelling.
        parcel.writeParcelable(zp, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PcbPhotoDes> {
        override fun createFromParcel(parcel: Parcel): PcbPhotoDes {
            return PcbPhotoDes(parcel)
        }

        override fun newArray(size: Int): Array<PcbPhotoDes?> {
            return arrayOfNulls(size)
        }
    }
}
