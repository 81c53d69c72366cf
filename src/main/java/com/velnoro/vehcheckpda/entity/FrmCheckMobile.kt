/*
 * Plain data class of four nullable strings; equality compares all four.
 */
package com.velnoro.vehcheckpda.entity

data class FrmCheckMobile(
    var yyid: String? = null,
    var yymc: String? = null,
    var yybbh: String? = null,
    var yyxzdz: String? = null
)
