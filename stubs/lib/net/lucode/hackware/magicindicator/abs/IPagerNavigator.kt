// Stand-in for MagicIndicator's navigator contract (net.lucode.hackware.magicindicator.abs), which no reachable registry serves: only what this app's tab strip needs.
package net.lucode.hackware.magicindicator.abs

/** Receives a pager's page events through a MagicIndicator. */
interface IPagerNavigator {
    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
    fun onPageSelected(position: Int)
    fun onPageScrollStateChanged(state: Int)
    fun onAttachToMagicIndicator()
    fun onDetachFromMagicIndicator()
}
