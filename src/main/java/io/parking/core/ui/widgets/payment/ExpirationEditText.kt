/*
 * An expiry-date field that accepts digits and a slash and uses ExpirationTextWatcher to insert
 * the slash. Its text is capped at five characters: two digits, a slash and two digits.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

class ExpirationEditText(context: Context, attrs: AttributeSet) :
    TextInputEditText(context, attrs) {
    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        addTextChangedListener(ExpirationTextWatcher())
        filters = arrayOf(ExpirationInputFilter(), InputFilter.LengthFilter(5))
        keyListener = DigitsKeyListener.getInstance("0123456789/")
    }
}
