package io.parking.core.ui.widgets.numberpad

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import com.passportparking.mobile.buffaloroam.R

/**
 * A phone-style pad: digits 1-9, then delete, 0 and enter. Each key press goes to [onKey] as the
 * digit, [DELETE] or [ENTER].
 */
class NumberPad(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    var onKey: ((Int) -> Unit)? = null

    init {
        orientation = VERTICAL
        listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9), listOf(DELETE, 0, ENTER)).forEach { keys ->
            addView(LinearLayout(context).apply {
                keys.forEach { key ->
                    addView(Button(context).apply {
                        text = when (key) {
                            DELETE -> context.getString(R.string.number_pad_delete)
                            ENTER -> context.getString(R.string.number_pad_enter)
                            else -> key.toString()
                        }
                        setOnClickListener { if (this@NumberPad.isEnabled) onKey?.invoke(key) }
                    }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
                }
            }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    companion object {
        const val DELETE = -1
        const val ENTER = -2
    }
}
