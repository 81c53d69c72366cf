/*
 * Shared constants: storage directories, web service address parts, cipher names, preference keys,
 * snap type codes and inspection item codes.
 */
package com.velnoro.vehcheckpda.util

import android.os.Environment

object Constants {
    /**
     * Both paths are computed once, on first use of the object, under the external storage root.
     */
    internal val textDir = Environment.getExternalStorageDirectory().path + "/PDADir/textDir"
    internal val imageDir = Environment.getExternalStorageDirectory().path + "/PDADir/imageDir"

    const val OLD_PACKAGE_NAME = "com.yhsnew"
    const val PROVIDER = "com.velnoro.vehcheckpda.fileprovider"
    const val WEB_URL_PREFIX = "https://"
    const val WEB_URL_SUFFIX = "/vehcheckweb/services/InService"
    const val NAME_SPACE = "http://inservice.checkinspect.vendor.example"
    const val WSDL = "?wsdl"
    const val DATA = "data"
    const val ALGORITHM = "RSA"
    const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"
    const val VERIFY_LOGIN = "verifyLogin"
    const val ZDJYSJSFQY = "zdjysjsfqy" //自动检验时间有效性（0：不限制，1：限制）
    const val ENTRANCE_SNAP = "0"
    const val EXPORT_SNAP = "1"

    /**
     * C1, F1 and DC are the items for which BusinessUtil.getCheckTime returns limits; R1 and R2
     * reach its else branch and get 0.
     */
    const val JYXM_DC = "DC"
    const val JYXM_C1 = "C1"
    const val JYXM_F1 = "F1"
    const val JYXM_R1 = "R1"
    const val JYXM_R2 = "R2"

}
