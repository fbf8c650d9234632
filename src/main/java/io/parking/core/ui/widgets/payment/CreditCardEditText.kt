/*
 * A numeric card-number field that, after every edit, detects the card type from the whole text
 * and shows that type's icon at the end of the field. When the detected type has a format pattern,
 * the watcher replaces the previous spacing spans with new ones. The digits then appear grouped
 * while the text itself stays digits only. Input is limited to 20 digits.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText
import io.parking.core.ui.payment.CardType
import io.parking.core.ui.payment.fromCardNumber

class CreditCardEditText(context: Context, attrs: AttributeSet) :
    TextInputEditText(context, attrs) {
    var cardType: CardType = CardType.OTHER
        set(value) {
            field = value
            // Setting the icon inside the setter keeps the displayed icon in step with the type;
            // it goes in the end drawable slot.
            setCompoundDrawablesWithIntrinsicBounds(0, 0, value.icon, 0)
        }
    /**
     * Width in pixels of one "x" in the field's paint; this is the gap each spacing span adds.
     */
    val cardPaddingSize = paint.measureText("x").toInt()

    init {
        inputType = InputType.TYPE_CLASS_NUMBER

        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val newCardType = fromCardNumber(text.toString())
                if (newCardType != cardType) {
                    cardType = newCardType
                }

                cardType.formatPattern?.run {
                    applySpacing(s, cardPaddingSize, this)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // blank
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // blank
            }

            // Puts a spacing span before each digit that follows a separator in the pattern
            private fun applySpacing(ccNumber: Editable, paddingSize: Int, pattern: String) {
                // Old spans are cleared first so that inserting or deleting digits leaves no gaps
                // at stale positions.
                ccNumber.getSpans(0, ccNumber.length, CardSpacingSpan::class.java).forEach {
                    ccNumber.removeSpan(it)
                }

                // numbersRemoved counts the pattern separators already passed, mapping text index
                // j to pattern index j + numbersRemoved. With pattern "#### ####", j = 4 meets the
                // space, so the span covers index 3. Its extra width then shows between the fourth
                // and fifth digits.
                var numbersRemoved = 0
                for (j in 0 until ccNumber.length) {
                    if (j + numbersRemoved < pattern.length && pattern[j + numbersRemoved] != '#') {
                        ccNumber.setSpan(
                            CardSpacingSpan(paddingSize),
                            j - 1,
                            j,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        numbersRemoved++
                    }
                }
            }
        })
        filters = arrayOf(InputFilter.LengthFilter(20))
        keyListener = DigitsKeyListener.getInstance("0123456789")
    }
}
