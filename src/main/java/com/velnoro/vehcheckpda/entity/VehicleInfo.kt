/*
 * One vehicle waiting for a check, as the service lists it; every field is a nullable string.
 * Parcelable so it travels in a Bundle; the parcel order is the order of the fields.
 */
package com.velnoro.vehcheckpda.entity

import android.os.Parcel
import android.os.Parcelable

data class VehicleInfo(
    var jylsh: String? = null,  //检验流水号
    var jycs: String? = null,  //检验次数
    var jylb: String? = null,  //检验类别
    var jylbmc: String? = null,  //检验类别名称
    var hpzl: String? = null,  //号牌种类
    var hpzlmc: String? = null,  //号牌种类名称
    var hphm: String? = null,  //号牌号码
    var clsbdh: String? = null,  //车辆识别代号
    var clpp1: String? = null,  //车辆品牌
    var clxh: String? = null,  //车辆型号
    var csysmc: String? = null,  //车身颜色
    var cllx: String? = null,  //车辆类型
    var syxz: String? = null,  //使用性质
    var shbtgyy: String? = null,  //审核不通过原因
    var wjzpwz: String? = null,  //外检照片FTP位置
    var wgjyzp: String? = null,  //补拍照片代号
    var wgjyzpmc: String? = null  //补拍照片名称
) : Parcelable {
    constructor(parcel: Parcel) : this() {
        jylsh = parcel.readString()
        jycs = parcel.readString()
        jylb = parcel.readString()
        jylbmc = parcel.readString()
        hpzl = parcel.readString()
        hpzlmc = parcel.readString()
        hphm = parcel.readString()
        clsbdh = parcel.readString()
        clpp1 = parcel.readString()
        clxh = parcel.readString()
        csysmc = parcel.readString()
        cllx = parcel.readString()
        syxz = parcel.readString()
        shbtgyy = parcel.readString()
        wjzpwz = parcel.readString()
        wgjyzp = parcel.readString()
        wgjyzpmc = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(jylsh)
        parcel.writeString(jycs)
        parcel.writeString(jylb)
        parcel.writeString(jylbmc)
        parcel.writeString(hpzl)
        parcel.writeString(hpzlmc)
        parcel.writeString(hphm)
        parcel.writeString(clsbdh)
        parcel.writeString(clpp1)
        parcel.writeString(clxh)
        parcel.writeString(csysmc)
        parcel.writeString(cllx)
        parcel.writeString(syxz)
        parcel.writeString(shbtgyy)
        parcel.writeString(wjzpwz)
        parcel.writeString(wgjyzp)
        parcel.writeString(wgjyzpmc)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VehicleInfo> {
        override fun createFromParcel(parcel: Parcel): VehicleInfo {
            return VehicleInfo(parcel)
        }

        override fun newArray(size: Int): Array<VehicleInfo?> {
            return arrayOfNulls(size)
        }
    }
}
