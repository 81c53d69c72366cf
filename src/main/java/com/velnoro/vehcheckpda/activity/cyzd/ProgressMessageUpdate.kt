/*
 * Sets the activity's progress dialog message to name the item's itemValue being uploaded.
 */
package com.velnoro.vehcheckpda.activity.cyzd

class ProgressMessageUpdate(private val item: Map<String, Any>) : (SurfaceCheckDetailActivity) -> Unit {
    override fun invoke(activity: SurfaceCheckDetailActivity) {

        activity.progressDialog!!.setMessage("上传[" + item["itemValue"] as String + "]中...")
    }
}
