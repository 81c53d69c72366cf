/*
 * Formats the current time or an epoch-millisecond value with a chosen pattern, and turns a
 * compact 14-digit timestamp into a Chinese date-time label.
 */
package com.velnoro.vehcheckpda.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtil {
    const val PATTERN1 = "yyyyMMddHHmmss"
    const val PATTERN2 = "yyyy-MM-dd HH:mm:ss"

    fun getFormatDate(pattern:String = PATTERN1) : String {
        return getFormatter(pattern).format(Date())
    }

    fun transTimeToString(time:Long, pattern:String = PATTERN1):String {
        return getFormatter(pattern).format(Date(time))
    }

    /**
     * Slices fixed positions in yyyyMMddHHmmss order. Input shorter than 14 characters makes
     * substring throw StringIndexOutOfBoundsException.
     */
    fun transFormatToDateStr(formatDate:String):String {
        //20180921094510
        return "${formatDate.substring(0,4)}年${formatDate.substring(4,6)}月${formatDate.substring(6,8)}日 ${formatDate.substring(8,10)}时${formatDate.substring(10,12)}分${formatDate.substring(12,14)}秒"
    }

    /**
     * Builds a new SimpleDateFormat on every call, so no formatter instance is shared between
     * callers.
     */
    private fun getFormatter(pattern:String = PATTERN1):SimpleDateFormat {
        return SimpleDateFormat(pattern, Locale.CHINESE)
    }
}
