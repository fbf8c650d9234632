package io.parking.core.ui.behaviors

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

/** Behavior that only allows expanding/collapsing of [AppBarLayout] based off a flag */
class AppBarLayoutNestedScrollingBehavior : AppBarLayout.Behavior() {

    /** Without a gate the app bar scrolls as usual. */
    var scrollGate: ScrollGate? = null

    override fun onStartNestedScroll(
        parent: CoordinatorLayout,
        child: AppBarLayout,
        directTargetChild: View,
        target: View,
        nestedScrollAxes: Int,
        type: Int
    ): Boolean {
        // While canScroll() is false the nested scroll is refused, so content scrolling neither
        // expands nor collapses the app bar.
        if (scrollGate?.canScroll() != false) {
            return super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type)
        }
        return false
    }

    /** Implementers of [ScrollGate] can dynamically toggle behavior to allow scrolling of AppBarLayout. */
    interface ScrollGate {
        /**
         * Asked at the start of each nested scroll, so the answer can change between gestures.
         */
        fun canScroll(): Boolean
    }
}
