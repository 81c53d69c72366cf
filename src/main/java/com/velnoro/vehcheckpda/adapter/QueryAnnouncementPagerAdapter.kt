/*
 * Serves a prebuilt fragment list to a ViewPager, page i being list[i]; getItem hands back the
 * existing instance rather than a new one.
 */
package com.velnoro.vehcheckpda.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class QueryAnnouncementPagerAdapter(fm: FragmentManager, private val list : List<Fragment>)
    : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }
}
