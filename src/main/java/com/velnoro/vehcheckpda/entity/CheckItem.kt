/*
 * Holds a code, name and value, all nullable strings, and implements Parcelable so Android can
 * flatten it into a Parcel and rebuild it.
 */
package com.velnoro.vehcheckpda.entity

import android.os.Parcel
import android.os.Parcelable

data class CheckItem(
    var itemCode: String? = null,  //检验项代码
    var itemName: String? = null,  //检验项名称
    var itemValue: String? = null
) : Parcelable {
    /**
     * Reads the three strings in the order writeToParcel writes them; Parcel stores no field
     * names, so any mismatch swaps values.
     */
    constructor(parcel: Parcel) : this() {
        itemCode = parcel.readString()
        itemName = parcel.readString()
        itemValue = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(itemCode)
        parcel.writeString(itemName)
        parcel.writeString(itemValue)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CheckItem> {
        override fun createFromParcel(parcel: Parcel): CheckItem {
            return CheckItem(parcel)
        }

        override fun newArray(size: Int): Array<CheckItem?> {
            return arrayOfNulls(size)
        }
    }
}
