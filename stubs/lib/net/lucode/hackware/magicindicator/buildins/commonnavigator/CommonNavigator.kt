// Stand-in for MagicIndicator's CommonNavigator (net.lucode.hackware.magicindicator.buildins.commonnavigator), which no reachable registry serves: only the members this app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator

import android.content.Context
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import net.lucode.hackware.magicindicator.abs.IPagerNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData

/**
 * A tab strip: the adapter's titles share the width equally in one row, and its indicator is laid
 * over them. The selected page's title gets onSelected, every other title onDeselected.
 */
class CommonNavigator(context: Context) : FrameLayout(context), IPagerNavigator {

    private val titleContainer = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    private val titles = mutableListOf<IPagerTitleView>()
    private var indicator: IPagerIndicator? = null
    private var attached = false
    private var selectedIndex = 0

    var adapter: CommonNavigatorAdapter? = null
        set(value) {
            field = value
            if (attached) rebuild()
        }

    override fun onAttachToMagicIndicator() {
        attached = true
        rebuild()
    }

    override fun onDetachFromMagicIndicator() {
        attached = false
    }

    private fun rebuild() {
        removeAllViews()
        titleContainer.removeAllViews()
        titles.clear()
        val source = adapter
        indicator = null
        if (source != null) {
            for (index in 0 until source.getCount()) {
                val title = source.getTitleView(context, index)
                titles += title
                (title as? View)?.let {
                    // Titles always share the width equally in one fixed row, while the library's
                    // CommonNavigator lays titles out at their own width in a scrolling strip
                    // unless its adjust mode is turned on.
                    titleContainer.addView(it, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
                }
            }
            indicator = source.getIndicator(context)
        }
        addView(titleContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        (indicator as? View)?.let { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        if (titles.isNotEmpty()) selectedIndex = selectedIndex.coerceIn(0, titles.size - 1)
        applySelection()
        indicator?.onPageSelected(selectedIndex)
    }

    private fun applySelection() {
        titles.forEachIndexed { index, title ->
            if (index == selectedIndex) title.onSelected(index, titles.size) else title.onDeselected(index, titles.size)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val positions = (0 until titleContainer.childCount).map { i ->
            val child = titleContainer.getChildAt(i)
            val l = titleContainer.left + child.left
            val r = titleContainer.left + child.right
            var contentLeft = l
            var contentRight = r
            // Text extent is measured for any TextView title, and padding is not counted. The
            // library asks titles that implement IMeasurablePagerTitleView for their content
            // bounds.
            if (child is TextView) {
                val textWidth = child.paint.measureText(child.text.toString())
                val center = l + (r - l) / 2f
                contentLeft = maxOf(l, (center - textWidth / 2f).toInt())
                contentRight = minOf(r, (center + textWidth / 2f).toInt())
            }
            PositionData(l, titleContainer.top + child.top, r, titleContainer.top + child.bottom, contentLeft, contentRight)
        }
        indicator?.onPositionDataProvide(positions)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        indicator?.onPageScrolled(position, positionOffset, positionOffsetPixels)
        // Between two pages the left one fades out as the right one fades in, whichever way the
        // pager moves.
        if (positionOffset > 0f && position in titles.indices) {
            titles[position].onLeave(position, titles.size, positionOffset, true)
            titles.getOrNull(position + 1)?.onEnter(position + 1, titles.size, positionOffset, true)
        }
    }

    override fun onPageSelected(position: Int) {
        selectedIndex = position
        applySelection()
        indicator?.onPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        indicator?.onPageScrollStateChanged(state)
        if (state == ViewPager.SCROLL_STATE_IDLE) applySelection()
    }
}
