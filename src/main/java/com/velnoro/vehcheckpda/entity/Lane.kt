/*
 * Carries six short-named fields plus a matching Name field for each, all nullable strings, and
 * implements Parcelable. writeToParcel and the Parcel constructor move all twelve strings in one
 * fixed order, so the two must always change together. CREATOR is the object Android uses to
 * rebuild a Lane from a Parcel.
 */
package com.velnoro.vehcheckpda.entity

import android.os.Parcel
import android.os.Parcelable

data class Lane(
    var F1: String? = null,
    var R1: String? = null,
    var R2: String? = null,
    var F1Name: String? = null,
    var R1Name: String? = null,
    var R2Name: String? = null,
    var DC: String? = null,
    var DCName: String? = null,
    var C1: String? = null,
    var C1Name: String? = null,
    var M1: String? = null,
    var M1Name: String? = null
) : Parcelable {
    /**
     * Starts from the all-null primary constructor, then overwrites each property; a null written
     * by writeToParcel reads back as null.
     */
    constructor(parcel: Parcel) : this() {
        F1 = parcel.readString()
        R1 = parcel.readString()
        R2 = parcel.readString()
        F1Name = parcel.readString()
        R1Name = parcel.readString()
        R2Name = parcel.readString()
        DC = parcel.readString()
        DCName = parcel.readString()
        C1 = parcel.readString()
        C1Name = parcel.readString()
        M1 = parcel.readString()
        M1Name = parcel.readString()
    }

    /**
     * This order must match the Parcel constructor exactly, so a new property has to be added at
     * the same position in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(F1)
        parcel.writeString(R1)
        parcel.writeString(R2)
        parcel.writeString(F1Name)
        parcel.writeString(R1Name)
        parcel.writeString(R2Name)
        parcel.writeString(DC)
        parcel.writeString(DCName)
        parcel.writeString(C1)
        parcel.writeString(C1Name)
        parcel.writeString(M1)
        parcel.writeString(M1Name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Lane> {
        override fun createFromParcel(parcel: Parcel): Lane {
            return Lane(parcel)
        }

        override fun newArray(size: Int): Array<Lane?> {
            return arrayOfNulls(size)
        }
    }

}
