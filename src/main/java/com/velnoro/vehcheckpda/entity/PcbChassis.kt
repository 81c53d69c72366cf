/*
 * One chassis announcement row from the announcement query.
 * Parcelable so it travels in a Bundle; the parcel order is the order of the fields.
 */
package com.velnoro.vehcheckpda.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * All twenty-four properties are in the primary constructor, so the generated equals, hashCode,
 * toString and copy cover every one of them. The null defaults also give the no-argument
 * constructor that the parcel constructor starts from.
 */
data class PcbChassis(
    var dpid: String? = null,  //底盘ID
    var qyid: String? = null,  //企业ID
    var pc: String? = null,  //批次
    var ggrq: String? = null,  //公告日期
    var scdz: String? = null,  //生产地址
    var dpxh: String? = null,  //底盘型号
    var cpmc: String? = null,  //产品名称
    var cxsxrq: String? = null,  //撤销生效日期
    var sbdh: String? = null,  //识别代号
    var dplb: String? = null,  //底盘类别
    var rlzl: String? = null,  //燃料种类
    var fdjxh: String? = null,  //发动机型号
    var zxxs: String? = null,  //转向形式
    var pl: String? = null,  //排量
    var gl: String? = null,  //功率
    var gbthps: String? = null,  //钢板弹簧片数
    var zs: String? = null,  //轴数
    var zj: String? = null,  //轴距
    var qlj: String? = null,  //前轮距
    var hlj: String? = null,  //后轮距
    var lts: String? = null,  //轮胎数
    var zzl: String? = null,  //总质量
    var zbzl: String? = null,  //整备质量
    var zqyzl: String? = null  //准牵引总质量
) : Parcelable {
    /**
     * Reads the strings back in exactly the sequence writeToParcel writes them. If a field is
     * added, removed or moved in only one of the two methods, every later value lands in the wrong
     * property and no error is raised. readString returns null where writeString stored null, so
     * missing values survive the round trip.
     */
    constructor(parcel: Parcel) : this() {
        dpid = parcel.readString()
        qyid = parcel.readString()
        pc = parcel.readString()
        ggrq = parcel.readString()
        scdz = parcel.readString()
        dpxh = parcel.readString()
        cpmc = parcel.readString()
        cxsxrq = parcel.readString()
        sbdh = parcel.readString()
        dplb = parcel.readString()
        rlzl = parcel.readString()
        fdjxh = parcel.readString()
        zxxs = parcel.readString()
        pl = parcel.readString()
        gl = parcel.readString()
        gbthps = parcel.readString()
        zs = parcel.readString()
        zj = parcel.readString()
        qlj = parcel.readString()
        hlj = parcel.readString()
        lts = parcel.readString()
        zzl = parcel.readString()
        zbzl = parcel.readString()
        zqyzl = parcel.readString()
    }

    /**
     * Writes each property as one string, dpid first and zqyzl last; the flags argument is not
     * used.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(dpid)
        parcel.writeString(qyid)
        parcel.writeString(pc)
        parcel.writeString(ggrq)
        parcel.writeString(scdz)
        parcel.writeString(dpxh)
        parcel.writeString(cpmc)
        parcel.writeString(cxsxrq)
        parcel.writeString(sbdh)
        parcel.writeString(dplb)
        parcel.writeString(rlzl)
        parcel.writeString(fdjxh)
        parcel.writeString(zxxs)
        parcel.writeString(pl)
        parcel.writeString(gl)
        parcel.writeString(gbthps)
        parcel.writeString(zs)
        parcel.writeString(zj)
        parcel.writeString(qlj)
        parcel.writeString(hlj)
        parcel.writeString(lts)
        parcel.writeString(zzl)
        parcel.writeString(zbzl)
        parcel.writeString(zqyzl)
    }

    /**
     * Zero, because the object carries only strings and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Because the companion is named CREATOR, it compiles to the static CREATOR field that Android
     * looks up when it rebuilds a PcbChassis from a Parcel, for example through getParcelable on a
     * Bundle.
     */
    companion object CREATOR : Parcelable.Creator<PcbChassis> {
        override fun createFromParcel(parcel: Parcel): PcbChassis {
            return PcbChassis(parcel)
        }

        /**
         * Returns an array of the requested size filled with nulls, which the platform uses when
         * it reads arrays of this type.
         */
        override fun newArray(size: Int): Array<PcbChassis?> {
            return arrayOfNulls(size)
        }
    }
}
