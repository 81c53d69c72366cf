/*
 * Lists the photo descriptions passed in the activity's intent, then fetches each record's image
 * in the background. The list is shown at once without images. Each record gets its own request
 * keyed by zpbh. The JSON reply is parsed into MsgData<PcbPhoto>. A successful reply stores a
 * decoded bitmap on the record; any failure stores a placeholder drawable and shows a toast.
 * Records are changed in place, and the adapter is told to refresh after each reply.
 */
package com.velnoro.vehcheckpda.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Toast
import android.graphics.BitmapFactory
import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.adapter.PcbPhotoListAdapter
import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.PcbPhoto
import com.velnoro.vehcheckpda.entity.PcbPhotoDes
import com.velnoro.vehcheckpda.util.BitmapUtil
import com.velnoro.vehcheckpda.util.WebServiceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class PcbPhotoFragment : Fragment() {

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val photodesList = activity.intent.getBundleExtra("data").getParcelableArrayList<PcbPhotoDes>("photodesList")
        val fragmentView = inflater!!.inflate(R.layout.fragment_query_announcement_photo, null)

        // 构建适配器
        val listAdapter = PcbPhotoListAdapter(photodesList, activity)
        val listView = fragmentView.findViewById<ListView>(R.id.pcbPhotoListView)
        listView.adapter = listAdapter

        // Called after the adapter is attached, so rows first draw without pictures and fill in as
        // replies arrive.
        getPcbPhoto(photodesList, listAdapter)

        return fragmentView
    }

    /**
     * Starts one background task per record with no ordering between them; each task writes only
     * its own item's image.
     */
    private fun getPcbPhoto(photodesList: ArrayList<PcbPhotoDes>, adapter: PcbPhotoListAdapter) {
        val gson = Gson()
        // A type token keeps the generic argument of MsgData, which a plain class literal would
        // lose to erasure.
        val dataType = object : TypeToken<MsgData<PcbPhoto>>() {}.type
        // Taken while the fragment is attached: a reply may arrive after the screen has been left.
        val owner = activity
        // Captured up front along with owner, so the background code never reads resources from
        // the fragment.
        val res = resources
        for (item in photodesList) {
            doAsync {
                val jsonString = WebServiceUtil.getFromVehCheckService("queryPcbPhotoNew", linkedMapOf("zpbh" to item.zpbh))
                val msgData = try {
                    // Gson returns null for empty input; the default MsgData then goes through the
                    // code check below like any other reply.
                    gson.fromJson<MsgData<PcbPhoto>>(jsonString, dataType) ?: MsgData()
                } catch (e: Exception) {
                    // The exception message is kept so the toast can report why parsing failed.
                    MsgData<PcbPhoto>(msg = e.message)
                }
                // Only a positive code counts as success; an empty, malformed or code-less reply
                // falls back to the placeholder.
                if (msgData.code?.let { it > 0 } == true) {
                    val photo = msgData.data!!
                    // The base64 image is decoded here on the background thread, so only the
                    // refresh has to run on the UI thread.
                    item.zp = BitmapUtil.base64ToBitmap(photo.zp)
                } else {
                    item.zp = BitmapFactory.decodeResource(res, R.drawable.zwtp)
                    uiThread {
                        Toast.makeText(owner, "获取批次[${item.pc}]公告照片失败:\n[${msgData.code}]:${msgData.msg}", Toast.LENGTH_LONG).show()
                    }
                }
                // Runs after every reply, success or failure, so ten records cause ten refreshes.
                uiThread {
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }


}
