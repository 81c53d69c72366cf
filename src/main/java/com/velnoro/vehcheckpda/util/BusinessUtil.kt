/*
 * Chooses the minimum duration for an inspection item from the vehicle type and use code. It
 * returns 0, meaning no limit, unless the ZDJYSJSFQY preference is "1" and both codes are
 * non-null.
 */
package com.velnoro.vehcheckpda.util

import com.velnoro.vehcheckpda.util.Constants.JYXM_C1
import com.velnoro.vehcheckpda.util.Constants.JYXM_DC
import com.velnoro.vehcheckpda.util.Constants.JYXM_F1
import com.velnoro.vehcheckpda.util.Constants.ZDJYSJSFQY

/**
 * 业务相关的工具类：如判断并获取检验时间最短时间
 */
object BusinessUtil {

    /**
     * 获取检验最短时间  0表示不作限制
     */
    fun getCheckTime(cllx: String?, syxz: String?, jyxm: String): Long {
        if (PrefUtil.getString(ZDJYSJSFQY, "") != "1") {
            return 0
        }
        if (cllx == null || syxz == null) {
            return 0
        }
        // Type codes are matched as substrings. Any type containing M or N gets 90000 before the
        // use code is checked. Otherwise, use "A" with K3 or K4 gives 40000, 120000 or 60000 for
        // C1, F1 or DC; other vehicles get 100000, 240000 or 60000. Example: F1, type "K33", use
        // "A" gives 120000, and an item such as R1 gives 0.
        return when (jyxm) {
            JYXM_C1 -> {
                if (cllx.contains("M") || cllx.contains("N")) {
                    90000
                } else {
                    if (syxz == "A" && (cllx.contains("K3") || cllx.contains("K4"))) {
                        40000
                    } else {
                        100000
                    }
                }
            }
            JYXM_F1 -> {
                if (cllx.contains("M") || cllx.contains("N")) {
                    90000
                } else {
                    if (syxz == "A" && (cllx.contains("K3") || cllx.contains("K4"))) {
                        120000
                    } else {
                        240000
                    }
                }
            }
            JYXM_DC -> {
                if (cllx.contains("M") || cllx.contains("N")) {
                    90000
                } else {
                    if (syxz == "A" && (cllx.contains("K3") || cllx.contains("K4"))) {
                        60000
                    } else {
                        60000
                    }
                }
            }
            else -> 0
        }

    }

}
