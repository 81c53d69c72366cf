// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), which no reachable registry serves: only the members this app calls.
package net.lucode.hackware.magicindicator

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import net.lucode.hackware.magicindicator.abs.IPagerNavigator

/** Hosts one navigator view and hands it the page events of the pager it is bound to. */
class MagicIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    var navigator: IPagerNavigator? = null
        set(value) {
            if (field === value) return
            field?.onDetachFromMagicIndicator()
            removeAllViews()
            field = value
            if (value is View) addView(value, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            value?.onAttachToMagicIndicator()
        }

    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        navigator?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    fun onPageSelected(position: Int) {
        navigator?.onPageSelected(position)
    }

    fun onPageScrollStateChanged(state: Int) {
        navigator?.onPageScrollStateChanged(state)
    }
}
