/*
 * A button wrapped in a frame with a progress bar, where turning loading on shows the spinner,
 * blanks the label and blocks clicks and focus. buttonText is the remembered label: it is written
 * to the button only when not loading, and restored from there when loading turns off. The loading
 * and text setters carry explicit JVM names so that several property and method names can set the
 * same state.
 */
package io.parking.core.ui.widgets

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.Styleables

class LoadingButton : FrameLayout {
    //MARK - Props
    var buttonText: String? = ""
        @JvmName("setButtonTextValue") set(value) {
            field = value
            // While loading, the new text is only stored and appears once loading ends.
            if (!isLoading) {
                button?.text = field
            }
        }

    var isLoading: Boolean = false
        @JvmName("setLoadingValue") set(value) {
            // Setting the value already held does nothing, so the label is not cleared or restored
            // twice.
            if (field != value) {
                if (value && !field) {
                    progressBar?.visibility = View.VISIBLE
                    button?.text = ""
                    button?.isClickable = false
                    button?.isFocusable = false
                } else {
                    progressBar?.visibility = View.GONE
                    button?.text = buttonText
                    button?.isClickable = true
                    button?.isFocusable = true
                }

                field = value
                invalidate()
            }
        }

    /** The loading state under the other names the screens use. */
    var loading: Boolean
        get() = isLoading
        @JvmName("setLoadingState") set(value) { isLoading = value }

    fun setLoading(value: Boolean) { isLoading = value }

    fun setButtonText(text: String?) { buttonText = text }

    //MARK - Views
    private var progressBar: ProgressBar? = null
    var button: Button? = null

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        View.inflate(getContext(), R.layout.view_loading_button, this)

        button = findViewById(R.id.button)
        progressBar = findViewById(R.id.progressBar)

        context.theme.obtainStyledAttributes(attrs, Styleables.LoadingButton, 0, 0).apply {
            try {
                // Index 1 gives the label and index 0 the tint colour; a colour of 0 counts as
                // unset and leaves the background untinted.
                buttonText = getString(1)
                val buttonBackgroundColor = getColor(0, 0)
                if (buttonBackgroundColor != 0) {
                    // MULTIPLY tints the existing background drawable instead of replacing it.
                    button?.background?.setColorFilter(buttonBackgroundColor, PorterDuff.Mode.MULTIPLY)
                }
            } finally {
                recycle()
            }
        }
    }

}
