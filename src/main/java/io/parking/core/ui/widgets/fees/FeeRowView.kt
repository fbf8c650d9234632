/*
 * A single receipt row inflated from the given layout, whose detail and label views bind fills
 * with the amount and title.
 */
package io.parking.core.ui.widgets.fees

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import io.parking.core.ViewIds

internal class FeeRowView(context: Context, @LayoutRes layoutRes: Int) : RelativeLayout(context) {

    fun bind(fee: String, title: String) {
        findViewById<TextView>(ViewIds.detail).text = fee
        findViewById<TextView>(ViewIds.label).text = title
        invalidate()
    }

    init {
        View.inflate(context, layoutRes, this)
    }
}
