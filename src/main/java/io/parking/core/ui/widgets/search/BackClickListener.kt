package io.parking.core.ui.widgets.search

import android.view.View

internal class BackClickListener(
    private val onBackPress: (() -> Unit)?
) : View.OnClickListener {
    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    override fun onClick(v: View?) {
        // A null callback makes the click a no-op.
        onBackPress?.invoke()
    }
}
