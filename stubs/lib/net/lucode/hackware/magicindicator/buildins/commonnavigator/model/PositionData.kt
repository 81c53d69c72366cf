// Stand-in for MagicIndicator's title position record (net.lucode.hackware.magicindicator.buildins.commonnavigator.model), which no reachable registry serves: only what this app's tab strip needs.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.model

/** A title's bounds in the strip, and the horizontal extent of its text inside them. */
data class PositionData(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val contentLeft: Int,
    val contentRight: Int
) {
    val width get() = right - left
    val centerX get() = left + width / 2f
    val contentWidth get() = contentRight - contentLeft
}
