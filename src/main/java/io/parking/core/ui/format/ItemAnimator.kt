/*
 * Builds the list item animator: items slide up with a slight overshoot, and additions take 300
 * milliseconds.
 */
package io.parking.core.ui.format

import android.view.animation.OvershootInterpolator
import androidx.recyclerview.widget.RecyclerView
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator

// A tension of 0.5 overshoots less than the interpolator's default of 2.
fun createItemAnimator(): RecyclerView.ItemAnimator = SlideInUpAnimator(OvershootInterpolator(.5f)).apply {
    addDuration = 300
}
