/*
 * Holds one record of nullable string fields plus a list of JyxItem entries. Every property
 * defaults to null, so an empty instance can be built and filled in later.
 */
package com.velnoro.vehcheckpda.entity

data class ChassisSnapBean(
        var jylsh: String? = null,
        var hphm: String? = null,
        var hpzl: String? = null,
        var jcxdh: String? = null,
        var jycs: String? = null,
        var clsbdh: String? = null,
        var dpjyy: String? = null,
        var jyxm: String? = null,
        var dpjyysfzh: String? = null,
        var jyx: List<JyxItem>? = null,
        var jyyjy: String? = null
)
