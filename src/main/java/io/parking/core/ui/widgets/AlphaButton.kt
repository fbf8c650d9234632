/*
 * A button that reads one integer attribute from its XML and applies it as the alpha of its
 * background drawable, defaulting to fully opaque 255.
 */
package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import io.parking.core.Styleables

class AlphaButton: AppCompatButton {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        context.theme.obtainStyledAttributes(attrs, Styleables.AlphaButton, 0, 0).apply {
                try {
                    background.alpha = getInt(0, 255)
                } finally {
                    recycle()
                }
        }
    }
}
