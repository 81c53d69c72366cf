/*
 * One vehicle announcement row from the announcement query.
 * Parcelable so it travels in a Bundle; the parcel order is the order of the fields.
 */
package com.velnoro.vehcheckpda.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * Thirty-five nullable strings, all in the primary constructor, so the generated equals, hashCode
 * and copy cover each of them. The property order differs from PcbChassis even where the names
 * match: dpid comes first in PcbChassis and near the end here. The two parcel layouts are
 * therefore not interchangeable, and each class must be read back only through its own CREATOR.
 */
data class PcbVehicle(
    var cllx: String? = null,  //车辆类型
    var clpp1: String? = null,  //车辆品牌
    var clxh: String? = null,  //车辆型号
    var pc: String? = null,  //批次
    var ggrq: String? = null,  //公告日期
    var fdjxh: String? = null,  //发动机型号
    var hdzk: String? = null,  //核定载客
    var cxsxrq: String? = null,  //撤销生效日期
    var zzcmc: String? = null,  //制造厂名称
    var sbdhxl: String? = null,  //识别代号序列
    var zxxs: String? = null,  //转向形式
    var ltgg: String? = null,  //轮胎规格
    var pl: String? = null,  //排量
    var gl: String? = null,  //功率
    var cwkc: String? = null,  //长
    var cwkk: String? = null,  //宽
    var cwkg: String? = null,  //高
    var hxnbcd: String? = null,  //货厢内部长
    var hxnbkd: String? = null,  //货厢内部宽
    var hxnbgd: String? = null,  //货厢内部高
    var gbthps: String? = null,  //钢板弹簧片数
    var zs: String? = null,  //轴数
    var zj: String? = null,  //轴距
    var qlj: String? = null,  //前轮距
    var hlj: String? = null,  //后轮距
    var lts: String? = null,  //轮胎数
    var zzl: String? = null,  //总质量
    var zbzl: String? = null,  //整备质量
    var hdzzl: String? = null,  //核定载质量
    var zqyzl: String? = null,  //准牵引总质量
    var qpzk: String? = null,  //前排载客
    var hpzk: String? = null,  //后排载客
    var dpid: String? = null,  //底盘ID
    var hbdbqk: String? = null,  //环保达标情况
    var rlzl: String? = null  //燃料种类
) : Parcelable {
    /**
     * The position of each read must match the position of its write. For example, the sixth
     * string read is fdjxh because writeToParcel writes fdjxh sixth. A new property must go in at
     * the same position in both methods; otherwise every later value lands one property off and no
     * error is raised. A null that was written comes back as null.
     */
    constructor(parcel: Parcel) : this() {
        cllx = parcel.readString()
        clpp1 = parcel.readString()
        clxh = parcel.readString()
        pc = parcel.readString()
        ggrq = parcel.readString()
        fdjxh = parcel.readString()
        hdzk = parcel.readString()
        cxsxrq = parcel.readString()
        zzcmc = parcel.readString()
        sbdhxl = parcel.readString()
        zxxs = parcel.readString()
        ltgg = parcel.readString()
        pl = parcel.readString()
        gl = parcel.readString()
        cwkc = parcel.readString()
        cwkk = parcel.readString()
        cwkg = parcel.readString()
        hxnbcd = parcel.readString()
        hxnbkd = parcel.readString()
        hxnbgd = parcel.readString()
        gbthps = parcel.readString()
        zs = parcel.readString()
        zj = parcel.readString()
        qlj = parcel.readString()
        hlj = parcel.readString()
        lts = parcel.readString()
        zzl = parcel.readString()
        zbzl = parcel.readString()
        hdzzl = parcel.readString()
        zqyzl = parcel.readString()
        qpzk = parcel.readString()
        hpzk = parcel.readString()
        dpid = parcel.readString()
        hbdbqk = parcel.readString()
        rlzl = parcel.readString()
    }

    /**
     * Writes all thirty-five properties, nulls included, from cllx first to rlzl last; the flags
     * argument is ignored.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cllx)
        parcel.writeString(clpp1)
        parcel.writeString(clxh)
        parcel.writeString(pc)
        parcel.writeString(ggrq)
        parcel.writeString(fdjxh)
        parcel.writeString(hdzk)
        parcel.writeString(cxsxrq)
        parcel.writeString(zzcmc)
        parcel.writeString(sbdhxl)
        parcel.writeString(zxxs)
        parcel.writeString(ltgg)
        parcel.writeString(pl)
        parcel.writeString(gl)
        parcel.writeString(cwkc)
        parcel.writeString(cwkk)
        parcel.writeString(cwkg)
        parcel.writeString(hxnbcd)
        parcel.writeString(hxnbkd)
        parcel.writeString(hxnbgd)
        parcel.writeString(gbthps)
        parcel.writeString(zs)
        parcel.writeString(zj)
        parcel.writeString(qlj)
        parcel.writeString(hlj)
        parcel.writeString(lts)
        parcel.writeString(zzl)
        parcel.writeString(zbzl)
        parcel.writeString(hdzzl)
        parcel.writeString(zqyzl)
        parcel.writeString(qpzk)
        parcel.writeString(hpzk)
        parcel.writeString(dpid)
        parcel.writeString(hbdbqk)
        parcel.writeString(rlzl)
    }

    /**
     * Zero, since no file descriptor is written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion named CREATOR compiles to the static CREATOR field that the platform reads
     * when a Bundle or Parcel rebuilds a PcbVehicle. createFromParcel only delegates to the parcel
     * constructor.
     */
    companion object CREATOR : Parcelable.Creator<PcbVehicle> {
        override fun createFromParcel(parcel: Parcel): PcbVehicle {
            return PcbVehicle(parcel)
        }

        /**
         * Gives a null-filled array of the requested length, used when arrays of this type are
         * read from a parcel.
         */
        override fun newArray(size: Int): Array<PcbVehicle?> {
            return arrayOfNulls(size)
        }
    }
}
