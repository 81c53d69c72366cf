/*
 * Shows the chassis records passed in the hosting activity's intent as a list, and opens a detail
 * dialog when a row is tapped. The list is read once from the bundle extra "data" under
 * "chassisList". The same list feeds the adapter and the click handler. On a tap, the handler
 * fills a freshly inflated dialog layout from the record at the tapped position and shows it
 * through an Anko alert. The dialog's own button closes it.
 */
package com.velnoro.vehcheckpda.fragment

import android.annotation.SuppressLint
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.os.Bundle
import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.adapter.PcbChassisListAdapter
import com.velnoro.vehcheckpda.entity.PcbChassis
import org.jetbrains.anko.alert

class PcbChassisFragment : Fragment() {

    @SuppressLint("InflateParams", "SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The click handler below indexes this same list by row position, so the adapter must show
        // the records in this list's order.
        val chassisList = activity.intent.getBundleExtra("data").getParcelableArrayList<PcbChassis>("chassisList")
        // Inflated with a null parent, so no container layout params are applied; the
        // InflateParams lint warning is suppressed above for this reason.
        val fragmentView = inflater!!.inflate(R.layout.fragment_query_announcement_chassis, null)

        val listAdapter = PcbChassisListAdapter(chassisList)
        val listView = fragmentView.findViewById<ListView>(R.id.pcbChassisListView)
        listView.adapter = listAdapter

        // This is the same list view as above, looked up again; the listener is attached to it
        // directly.
        fragmentView.findViewById<ListView>(R.id.pcbChassisListView)
                .setOnItemClickListener { _, _, position, _ ->
                    val view = inflater.inflate(R.layout.dialog_pcb_chassis, null)
                    val chassis = chassisList[position]
                    val scdz = view.findViewById<TextView>(R.id.pcbDialogChassisScdz)
                    scdz.text = chassis.scdz
                    val dpxh = view.findViewById<TextView>(R.id.pcbDialogChassisDpxh)
                    dpxh.text = chassis.dpxh
                    val cpmc = view.findViewById<TextView>(R.id.pcbDialogChassisCpmc)
                    cpmc.text = chassis.cpmc
                    val cxsxrq = view.findViewById<TextView>(R.id.pcbDialogChassisCxsxrq)
                    cxsxrq.text = chassis.cxsxrq
                    val sbdhxl = view.findViewById<TextView>(R.id.pcbDialogChassisSbdhxl)
                    sbdhxl.text = chassis.sbdh
                    val dplb = view.findViewById<TextView>(R.id.pcbDialogChassisDplb)
                    dplb.text = chassis.dplb
                    val rlzl = view.findViewById<TextView>(R.id.pcbDialogChassisRlzl)
                    rlzl.text = chassis.rlzl
                    val fdjxh = view.findViewById<TextView>(R.id.pcbDialogChassisFdjxh)
                    fdjxh.text = chassis.fdjxh
                    val zxxs = view.findViewById<TextView>(R.id.pcbDialogChassisZxxs)
                    zxxs.text = chassis.zxxs
                    val plgl = view.findViewById<TextView>(R.id.pcbDialogChassisPlgl)
                    // Two fields share one text view, joined by two spaces; for example, "1" and
                    // "2" display as "1  2".
                    plgl.text = chassis.pl.plus("  ").plus(chassis.gl)
                    val gbthps = view.findViewById<TextView>(R.id.pcbDialogChassisGbthps)
                    gbthps.text = chassis.gbthps
                    val zszj = view.findViewById<TextView>(R.id.pcbDialogChassisZszj)
                    zszj.text = chassis.zs.plus("  ").plus(chassis.zj)
                    val lj = view.findViewById<TextView>(R.id.pcbDialogChassisLj)
                    lj.text = chassis.qlj.plus("  ").plus(chassis.hlj)
                    val lts = view.findViewById<TextView>(R.id.pcbDialogChassisLts)
                    lts.text = chassis.lts
                    val zzl = view.findViewById<TextView>(R.id.pcbDialogChassisZzl)
                    zzl.text = chassis.zzl
                    val zbzl = view.findViewById<TextView>(R.id.pcbDialogChassisZbzl)
                    zbzl.text = chassis.zbzl
                    val zqyzzl = view.findViewById<TextView>(R.id.pcbDialogChassisZqyzzl)
                    zqyzzl.text = chassis.zqyzl

                    // show() returns the displayed dialog, and the button listener below keeps it
                    // so the dialog can close itself.
                    var di = activity.alert {
                        customView = view
                    }.show()
                    // The button belongs to the custom view, so it exists only inside this dialog
                    // and is wired up again for each new one.
                    view.findViewById<Button>(R.id.dialog_pcb_chassis_qd).setOnClickListener {
                        di.dismiss()
                    }

                }
        // Returned before any row is tapped; the dialogs are built later, on demand.
        return fragmentView
    }

}
