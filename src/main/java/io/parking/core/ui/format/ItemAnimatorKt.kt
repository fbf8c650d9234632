package io.parking.core.ui.format

import android.view.animation.OvershootInterpolator
import androidx.recyclerview.widget.RecyclerView
import i.a.a.a.c_2

fun createItemAnimator(): RecyclerView.ItemAnimator = c_2().apply {
    // A tension of 0.5 overshoots less than the interpolator's default of 2.
    t0(OvershootInterpolator(.5f))
    w(300)
}
