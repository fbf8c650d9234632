/*
 * Raises a toolbar's elevation while a RecyclerView sits away from the scroll offset it started
 * at, and lowers it once the summed scroll returns there. Each change is animated over
 * animationDuration milliseconds.
 */
package io.parking.core.ui.elevation

import android.animation.ObjectAnimator
import android.content.Context
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.buffaloroam.R

class ToolbarElevationListener(
        private val toolbar: Toolbar,
        private val context: Context,
        private val animationDuration: Long = 100
) : RecyclerView.OnScrollListener() {

    private var scrolledDistance = 0
    private var currentElevation = 0F

    private fun animateElevation(targetElevation: Float) {
        val toolbarAnimator = ObjectAnimator.ofFloat(toolbar, "elevation", currentElevation, targetElevation)
        toolbarAnimator.duration = animationDuration
        toolbarAnimator.start()
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // Sums every vertical delta, so scrolling down 120 and then up 120 gives 0 and picks
        // zero_elevation. Every scroll event starts a new animation, even when the target
        // elevation has not changed.
        scrolledDistance += dy
        currentElevation = toolbar.elevation

        val targetElevation = if(scrolledDistance == 0) {
            context.resources.getDimension(R.dimen.zero_elevation)
        } else {
            context.resources.getDimension(R.dimen.raised_elevation)
        }

        animateElevation(targetElevation)
    }
}
