// Stand-in for MagicIndicator's title view contract (net.lucode.hackware.magicindicator.buildins.commonnavigator.abs), which no reachable registry serves: only what this app's tab strip needs.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs

/** One tab title. Percents run from 0 to 1 while the pager scrolls between two pages. */
interface IPagerTitleView {
    fun onSelected(index: Int, totalCount: Int)
    fun onDeselected(index: Int, totalCount: Int)
    fun onEnter(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean) {}
    fun onLeave(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean) {}
}
