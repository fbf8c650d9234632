package io.parking.core.ui.widgets.viewpager

import androidx.viewpager.widget.ViewPager

/**
 * A page change listener with empty callbacks that also tells whether the current page change
 * comes from the user swiping (rather than from a tap that selects the page).
 */
abstract class ViewPagerListenerBase : ViewPager.OnPageChangeListener {
    private var dragging = false

    /** True while a change started by a swipe is settling. */
    fun isSwiping() = dragging

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) dragging = true
        else if (state == ViewPager.SCROLL_STATE_IDLE) dragging = false
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {}
}
