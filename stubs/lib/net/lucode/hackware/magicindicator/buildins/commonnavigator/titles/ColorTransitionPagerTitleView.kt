// Stand-in for MagicIndicator's ColorTransitionPagerTitleView (net.lucode.hackware.magicindicator.buildins.commonnavigator.titles), which no reachable registry serves: only the members this app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.widget.TextView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView

/** A text title in [selectedColor] when its page is current and [normalColor] otherwise, blending while scrolling. */
class ColorTransitionPagerTitleView(context: Context?) : TextView(context), IPagerTitleView {

    var normalColor: Int = Color.GRAY
    var selectedColor: Int = Color.BLACK

    init {
        gravity = Gravity.CENTER
        val padding = (10 * resources.displayMetrics.density).toInt()
        setPadding(padding, 0, padding, 0)
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * These set the final colour at once, unlike MagicIndicator's ColorTransitionPagerTitleView,
     * which leaves onSelected and onDeselected empty and colours its titles only through onEnter
     * and onLeave.
     */
    override fun onSelected(index: Int, totalCount: Int) = setTextColor(selectedColor)

    override fun onDeselected(index: Int, totalCount: Int) = setTextColor(normalColor)

    override fun onEnter(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean) =
        setTextColor(blend(normalColor, selectedColor, enterPercent))

    override fun onLeave(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean) =
        setTextColor(blend(selectedColor, normalColor, leavePercent))

    private fun blend(from: Int, to: Int, fraction: Float): Int {
        val f = fraction.coerceIn(0f, 1f)
        fun channel(shift: Int): Int {
            val a = (from shr shift) and 0xFF
            val b = (to shr shift) and 0xFF
            return (a + ((b - a) * f).toInt()) shl shift
        }
        return channel(24) or channel(16) or channel(8) or channel(0)
    }
}
