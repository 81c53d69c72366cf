/*
 * Supplies a MagicIndicator CommonNavigator with three fixed tab titles and a line indicator, and
 * ties the tabs to the ViewPager it is given. Tapping a title selects the pager page with the same
 * index, so the pager needs at least as many pages as there are titles.
 */
package com.velnoro.vehcheckpda.adapter

import android.content.Context
import android.graphics.Color
import android.support.v4.view.ViewPager

import com.velnoro.vehcheckpda.application.MyApplication

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

class QueryAnnouncementNavigatorAdapter(private val viewPager: ViewPager) : CommonNavigatorAdapter() {

    /**
     * getCount is taken from this array, so titles and tab count stay in step.
     */
    private val titles = arrayOf("整车公告","底盘公告","照片公告")

    override fun getTitleView(context: Context?, index: Int): IPagerTitleView {
        val pagertitle = ColorTransitionPagerTitleView(context)
        // Gray is used when the tab is not selected and black when it is, with the color blended
        // as the page scrolls.
        pagertitle.normalColor = Color.GRAY
        pagertitle.selectedColor = Color.BLACK
        pagertitle.text = titles[index]
        pagertitle.setOnClickListener {
            viewPager.currentItem = index
        }
        return pagertitle
    }

    override fun getCount(): Int {
        return titles.size
    }

    override fun getIndicator(context: Context?): IPagerIndicator {
        // The indicator is built on the application context, not the context passed in;
        // MODE_WRAP_CONTENT sizes the line to the title's content.
        val indicator = LinePagerIndicator(MyApplication.instance())
        indicator.mode = LinePagerIndicator.MODE_WRAP_CONTENT
        return indicator
    }
}
