/*
 * Shows three fragments, PcbVehFragment, PcbChassisFragment and PcbPhotoFragment, as pages of a
 * ViewPager with a MagicIndicator tab strip. The pager adapter receives the fragments in a fixed
 * order, and the navigator adapter receives the pager itself. ViewPagerHelper.bind then forwards
 * the pager's scroll and selection events to the indicator, so the tabs follow page changes.
 */
package com.velnoro.vehcheckpda.activity.cyzd

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.adapter.QueryAnnouncementNavigatorAdapter
import com.velnoro.vehcheckpda.adapter.QueryAnnouncementPagerAdapter
import com.velnoro.vehcheckpda.base.BaseActivity
import com.velnoro.vehcheckpda.fragment.PcbChassisFragment
import com.velnoro.vehcheckpda.fragment.PcbPhotoFragment
import com.velnoro.vehcheckpda.fragment.PcbVehFragment
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator

class QueryAnnouncementDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_query_announcement_detail)
        init()
    }

    private fun init() {
        initGui()
    }

    private fun initGui() {
        val fm = supportFragmentManager
        // List order is page order: index 0 is PcbVehFragment, 1 is PcbChassisFragment, 2 is
        // PcbPhotoFragment.
        val mFragments = ArrayList<Fragment>()
        mFragments.add(PcbVehFragment())
        mFragments.add(PcbChassisFragment())
        mFragments.add(PcbPhotoFragment())

        // supportFragmentManager is used because the pages are support-library Fragments hosted by
        // this activity.
        val adapter = QueryAnnouncementPagerAdapter(fm, mFragments)
        findViewById<ViewPager>(R.id.pager).adapter = adapter
        // Opens on the first page, PcbVehFragment.
        findViewById<ViewPager>(R.id.pager).currentItem = 0


        val commonNavigator = CommonNavigator(this)
        // The navigator adapter gets the same pager instance that the indicator is bound to below.
        commonNavigator.adapter = QueryAnnouncementNavigatorAdapter(findViewById<ViewPager>(R.id.pager))
        findViewById<MagicIndicator>(R.id.magic_indicator).navigator = commonNavigator
        // The indicator is bound here, after its navigator is attached, so it follows page
        // scrolling and selection from the first page on.
        ViewPagerHelper.bind(findViewById<MagicIndicator>(R.id.magic_indicator), findViewById<ViewPager>(R.id.pager))
    }

}
