/*
 * Holds the remote operation names as compile-time string constants, so every caller uses one
 * shared spelling for each request.
 */
package com.velnoro.vehcheckpda.util

/**
 * Most names end in "New", but queryPdaVersion, reqOutCheckStaffList, verifyPhotoMd5 and
 * getRylbMap do not. The suffix therefore cannot be added by rule, and each constant must match
 * the service exactly.
 */
object Api {
    const val QUERY_VEH_LIST_BY_COND = "queryVehListByCondNew"
    const val QUERY_VEH_LIST_FOR_INSPECTION = "queryVehListForInspectionNew"
    const val REQ_CAPTURE_WJZP = "reqCaptureWjzpNew"
    const val QUERY_PDA_VERSION = "queryPdaVersion"
    const val REQ_WGBPCL_LIST = "reqWgbpclListNew"
    const val REQ_ROAD_SNAP_SHOT = "reqRoadSnapshotNew"
    const val REQ_CHECK_ITEMS = "reqCheckItemsNew"
    const val REQ_VEH_CHECK_LANE_INFOS = "reqVehCheckLaneInfosNew"
    const val REQ_VEH_OUT_CHECK_ITEMS = "reqVehOutCheckItemsNew"
    const val REQUEST_DETECTING_START = "requestDetectingStartNew"
    const val REQ_END_DETECTING_OUT = "reqEndDetectingOutNew"
    const val REQ_OUT_CHECK_STAFF_LIST = "reqOutCheckStaffList"
    const val REQ_WRITE_RESHOOT_PHOTOS = "reqWriteReshootPhotosNew"
    const val REQ_CURRENT_SERVER_TIME = "reqCurrentServerTimeNew"
    const val WRITE_CLASSIS_SNAP_RESULT = "writeClassisSnapResultNew"
    const val WRITE_DYNAMIC_SNAP_RESULT = "writeDynamicSnapResultNew"
    const val WRITE_VEH_OUT_INSPECT_RESULT = "writeVehOutInspectResultNew"
    const val QUERY_PCB_PARA = "queryPcbParaNew"
    const val QUERY_PCB_PHOTO = "queryPcbPhotoNew"
    const val VERIFY_PHOTO_MD5 = "verifyPhotoMd5"
    const val GET_RYLB_MAP = "getRylbMap"
}
