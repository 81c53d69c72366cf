// Stand-in for SmartRefreshLayout (com.scwang.smartrefresh.layout), which no reachable registry serves: only the members this app calls.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.TextView
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

/**
 * Wraps one scrolling child. Dragging down while the child is at its top pulls the child down;
 * releasing past the header height starts a refresh, which lasts until [finishRefresh].
 */
class SmartRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), RefreshLayout {

    private val headerHeight = (HEADER_HEIGHT_DP * resources.displayMetrics.density).toInt()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The header is a fixed TextView showing set texts, while SmartRefreshLayout takes a
     * replaceable header view set by the app.
     */
    private val header = TextView(context).apply {
        gravity = Gravity.CENTER
        visibility = View.GONE
    }
    private var listener: OnRefreshListener? = null
    private var downY = 0f
    private var dragging = false

    override var isRefreshing = false
        private set

    /** Whether the last finished refresh was reported as a success. */
    var lastRefreshSucceeded = true
        private set

    init {
        addView(header, 0, LayoutParams(LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP))
    }

    private val content: View?
        get() = (childCount - 1 downTo 0).map { getChildAt(it) }.firstOrNull { it !== header }

    override fun setOnRefreshListener(listener: OnRefreshListener): RefreshLayout {
        this.listener = listener
        return this
    }

    override fun autoRefresh(): Boolean {
        if (isRefreshing) return false
        startRefresh()
        return true
    }

    override fun finishRefresh(): RefreshLayout = finishRefresh(true)

    override fun finishRefresh(success: Boolean): RefreshLayout {
        if (isRefreshing) {
            isRefreshing = false
            lastRefreshSucceeded = success
        }
        settle()
        return this
    }

    /** Marks the refresh at once; the listener runs on a later main-loop turn, attached or not. */
    private fun startRefresh() {
        isRefreshing = true
        offsetContent(headerHeight.toFloat())
        header.text = TEXT_REFRESHING
        mainHandler.post {
            if (!isRefreshing) return@post
            val current = listener
            if (current == null) finishRefresh(false) else current.onRefresh(this)
        }
    }

    /**
     * The content jumps straight to the offset with no animation, while SmartRefreshLayout
     * animates its header open and closed.
     */
    private fun offsetContent(offset: Float) {
        content?.translationY = offset
        header.visibility = if (offset > 0f) View.VISIBLE else View.GONE
    }

    private fun settle() = offsetContent(if (isRefreshing) headerHeight.toFloat() else 0f)

    private fun canStartDrag(): Boolean = isEnabled && !isRefreshing && content?.canScrollVertically(-1) != true

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE ->
                if (!dragging && canStartDrag() && ev.y - downY > touchSlop) {
                    dragging = true
                    downY += touchSlop
                }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragging = canStartDrag()
                return dragging
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return false
                val offset = ((ev.y - downY) * DRAG_RATE).coerceAtLeast(0f)
                offsetContent(offset)
                header.text = if (offset >= headerHeight) TEXT_RELEASE else TEXT_PULL
            }
            MotionEvent.ACTION_UP -> {
                if (!dragging) return false
                dragging = false
                val pulled = content?.translationY ?: 0f
                if (pulled >= headerHeight && !isRefreshing) startRefresh() else settle()
            }
            MotionEvent.ACTION_CANCEL -> {
                dragging = false
                settle()
            }
        }
        return true
    }

    private companion object {
        const val HEADER_HEIGHT_DP = 60
        const val DRAG_RATE = 0.5f
        const val TEXT_PULL = "下拉可以刷新"
        const val TEXT_RELEASE = "释放立即刷新"
        const val TEXT_REFRESHING = "正在刷新..."
    }
}
