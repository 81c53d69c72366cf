/*
 * Plain data class of three nullable strings; unlike CheckItem, not Parcelable.
 */
package com.velnoro.vehcheckpda.entity

data class JyxItem(
    var code: String? = null,  //检验项编号
    var name: String? = null,  //检验项名称
    var value: String? = null  //键值
    )
