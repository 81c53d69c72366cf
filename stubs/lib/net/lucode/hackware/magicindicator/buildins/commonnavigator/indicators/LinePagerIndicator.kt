// Stand-in for MagicIndicator's LinePagerIndicator (net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators), which no reachable registry serves: only the members this app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.view.View
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData

/** A line along the bottom edge under the current title, sliding with the pager. */
class LinePagerIndicator(context: Context?) : View(context), IPagerIndicator {

    /** How wide the line is: the title's full width, its text's width, or a fixed width. */
    var mode = MODE_MATCH_EDGE
        set(value) {
            require(value == MODE_MATCH_EDGE || value == MODE_WRAP_CONTENT || value == MODE_EXACTLY) { "Unknown mode $value" }
            field = value
            invalidate()
        }

    private val density = resources.displayMetrics.density
    /**
     * Line height and the exact-mode width are fixed here, while the library's LinePagerIndicator
     * lets callers set them through setLineHeight and setLineWidth.
     */
    private val lineHeight = 3 * density
    private val exactWidth = 20 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF3F51B5") }
    private var positions: List<PositionData> = emptyList()
    private var selected = 0
    private var scrollPosition = 0
    private var scrollOffset = 0f

    override fun onPositionDataProvide(dataList: List<PositionData>) {
        positions = dataList
        invalidate()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        scrollPosition = position
        scrollOffset = positionOffset
        invalidate()
    }

    override fun onPageSelected(position: Int) {
        selected = position
        scrollPosition = position
        scrollOffset = 0f
        invalidate()
    }

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) onPageSelected(selected)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val from = positions.getOrNull(scrollPosition) ?: return
        val to = positions.getOrNull(scrollPosition + 1) ?: from
        val (fromLeft, fromRight) = span(from)
        val (toLeft, toRight) = span(to)
        val left = fromLeft + (toLeft - fromLeft) * scrollOffset
        val right = fromRight + (toRight - fromRight) * scrollOffset
        canvas.drawRect(left, height - lineHeight, right, height.toFloat(), paint)
    }

    private fun span(data: PositionData): Pair<Float, Float> = when (mode) {
        MODE_WRAP_CONTENT -> data.contentLeft.toFloat() to data.contentRight.toFloat()
        MODE_EXACTLY -> (data.centerX - exactWidth / 2) to (data.centerX + exactWidth / 2)
        else -> data.left.toFloat() to data.right.toFloat()
    }

    companion object {
        const val MODE_MATCH_EDGE = 0
        const val MODE_WRAP_CONTENT = 1
        const val MODE_EXACTLY = 2
    }
}
