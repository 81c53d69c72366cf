/*
 * Refreshes the image list adapter and dismisses the progress dialog, reaching both through
 * owner's activity rather than the activity passed in.
 */
package com.velnoro.vehcheckpda.activity.cyzd

class ImageResultRefresh:(SurfaceCheckDetailActivity)->Unit {

    private var owner:WaterMarkTask


    constructor(owner:WaterMarkTask):super(){
        this.owner=owner
    }
    override fun invoke(it: SurfaceCheckDetailActivity) {
        owner.activity.imageItemListAdapter!!.notifyDataSetChanged()
        owner.activity.progressDialog!!.dismiss()
    }
}
