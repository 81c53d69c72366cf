/*
 * Shows the vehicle list passed in the hosting activity's intent and, when a row is tapped, opens
 * an alert dialog filled with that vehicle's fields. onCreateView reads the list from the DATA
 * bundle and gives that same list to PcbVehListAdapter. The click handler then indexes into the
 * list by row position, so the adapter must show rows in list order. The dialog's confirm button
 * dismisses the dialog it sits in.
 */
package com.velnoro.vehcheckpda.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.adapter.PcbVehListAdapter
import com.velnoro.vehcheckpda.entity.PcbVehicle
import com.velnoro.vehcheckpda.util.Constants.DATA
import kotlinx.android.synthetic.main.dialog_pcb_vehicle.view.*
import kotlinx.android.synthetic.main.fragment_query_announcement_veh.view.*
import org.jetbrains.anko.alert

class PcbVehFragment : Fragment() {

    @SuppressLint("InflateParams", "SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity: FragmentActivity = activity
        // The activity must have been started with a bundle under DATA that holds a "vehList"
        // parcelable list. If that bundle is absent, getBundleExtra returns null and this call
        // throws.
        val vehList = activity.intent.getBundleExtra(DATA).getParcelableArrayList<PcbVehicle>("vehList")

        // The view is inflated with no parent, so it is not attached here; the fragment manager
        // attaches the returned view.
        val view = inflater!!.inflate(R.layout.fragment_query_announcement_veh, null)

        val adapter = PcbVehListAdapter(vehList)
        view.pcbVehListView.adapter = adapter

        view.pcbVehListView.setOnItemClickListener { _, _, i, _ ->
            val dialogView = inflater.inflate(R.layout.dialog_pcb_vehicle, null).apply {
                // i is the tapped row position and is used directly as the list index, e.g. the
                // third row shows vehList[2].
                val vehicle = vehList[i]

                pcbDialogVehClxh.text = vehicle.clxh
                pcbDialogVehFdjxh.text = vehicle.fdjxh
                pcbDialogVehHdzkl.text = vehicle.hdzk
                pcbDialogVehCxsxrq.text = vehicle.cxsxrq
                pcbDialogVehZzcmc.text = vehicle.zzcmc
                pcbDialogVehSbdhxl.text = vehicle.sbdhxl
                pcbDialogVehLtgg.text = vehicle.ltgg
                pcbDialogVehZxxs.text = vehicle.zxxs
                // Paired values share one text view, joined by two spaces; e.g. "1998" and "110"
                // display as "1998  110". The size, wheel and seat lines below follow the same
                // pattern.
                pcbDialogVehPlgl.text = vehicle.pl + "  " + vehicle.gl
                pcbDialogVehWkcc.text = vehicle.cwkc + "  " + vehicle.cwkk + "  " + vehicle.cwkg
                pcbDialogVehHxnbcc.text = vehicle.hxnbcd + "  " + vehicle.hxnbkd + "  " + vehicle.hxnbgd
                pcbDialogVehGbthps.text = vehicle.gbthps
                pcbDialogVehZszj.text = vehicle.zs + "  " + vehicle.zj
                pcbDialogVehLj.text = vehicle.qlj + "  " + vehicle.hlj
                pcbDialogVehLts.text = vehicle.lts
                pcbDialogVehZzl.text = vehicle.zzl
                pcbDialogVehZbzl.text = vehicle.zbzl
                pcbDialogVehHdzzl.text = vehicle.hdzzl
                pcbDialogVehZqyzzl.text = vehicle.zqyzl
                pcbDialogVehJsszk.text = vehicle.qpzk + "  " + vehicle.hpzk
                pcbDialogVehDpid.text = vehicle.dpid
                pcbDialogVehHbdbqk.text = vehicle.hbdbqk
                pcbDialogVehRlzl.text = vehicle.rlzl
            }

            // The dialog is kept in a variable so the confirm button's listener can dismiss it.
            val dialog = this@PcbVehFragment.activity
                .alert {
                    customView = dialogView
                }
                .show()
            // The button is looked up in the custom view itself, so the listener is bound to this
            // dialog's own button.
            dialogView.findViewById<Button>(R.id.dialog_pcb_vehicle_qd).setOnClickListener {
                dialog.dismiss()
            }
        }
        return view
    }

}
