/*
 * Extensions that fade a view and bring it back to full opacity.
 */
package io.parking.core.ui.widgets

import android.view.View

/** Shows a view faded to [alpha], as for a choice that can't be taken. */
fun View.dim(alpha: Float) {
    this.alpha = alpha
}

fun View.resetAlpha() {
    alpha = 1f
}
