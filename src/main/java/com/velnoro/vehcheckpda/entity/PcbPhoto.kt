/*
 * Plain holder of nullable zpbh, zp and gxrq strings with data-class equality.
 */
package com.velnoro.vehcheckpda.entity

data class PcbPhoto(
    var zpbh: String? = null,
    var zp: String? = null,
    var gxrq: String? = null
)
