package io.parking.core.ui.scenes.pager

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import io.parking.core.ui.login.email.UserPreferences

class CustomViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    /**
     * Read once at construction; a later preference change is not seen by this pager.
     */
    private val disableSwipe = UserPreferences(context).isSwipeDisabled()

    // Reporting that the child can scroll keeps the pager from paging away from the first item.
    override fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
       if (disableSwipe && currentItem == 0)
           return true
        return super.canScroll(v, checkV, dx, x, y)
    }
}
