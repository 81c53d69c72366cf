/*
 * Groups nullable lists of PcbVehicle, PcbChassis and PcbPhotoDes entries; any list may be absent.
 */
package com.velnoro.vehcheckpda.entity

import java.util.ArrayList

data class PcbParaResultInfo(
    var vehList: ArrayList<PcbVehicle>? = null,
    var chassisList: ArrayList<PcbChassis>? = null,
    var photodesList: ArrayList<PcbPhotoDes>? = null
)
