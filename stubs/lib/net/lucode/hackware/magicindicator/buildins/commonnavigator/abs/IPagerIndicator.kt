// Stand-in for MagicIndicator's indicator contract (net.lucode.hackware.magicindicator.buildins.commonnavigator.abs), which no reachable registry serves: only what this app's tab strip needs.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs

import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData

/** The mark drawn over the titles; implementations are Views laid over the whole strip. */
interface IPagerIndicator {
    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
    fun onPageSelected(position: Int)
    fun onPageScrollStateChanged(state: Int)

    /** Where each title sits in the strip, in title order; sent after every layout. */
    fun onPositionDataProvide(dataList: List<PositionData>)
}
