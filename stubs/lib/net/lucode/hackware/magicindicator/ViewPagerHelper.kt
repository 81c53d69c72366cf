// Stand-in for MagicIndicator's ViewPagerHelper (net.lucode.hackware.magicindicator), which no reachable registry serves: only the members this app calls.
package net.lucode.hackware.magicindicator

import android.support.v4.view.ViewPager

object ViewPagerHelper {
    /** Forwards [viewPager]'s page events to [magicIndicator], starting from its current page. */
    @JvmStatic
    fun bind(magicIndicator: MagicIndicator, viewPager: ViewPager) {
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) =
                magicIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels)

            override fun onPageSelected(position: Int) = magicIndicator.onPageSelected(position)

            override fun onPageScrollStateChanged(state: Int) = magicIndicator.onPageScrollStateChanged(state)
        })
        magicIndicator.onPageSelected(viewPager.currentItem)
    }
}
