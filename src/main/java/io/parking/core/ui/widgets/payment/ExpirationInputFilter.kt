package io.parking.core.ui.widgets.payment

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets typed text through only while the field stays the start of an MM/YY expiry: one digit, or a
 * month 01 to 12 followed by "/" and up to two year digits. Deletions always pass.
 */
class ExpirationInputFilter : InputFilter {
    private val validPrefix = Regex("""\d?|(0[1-9]|1[0-2])(/\d{0,2})?""")

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        if (start == end) return null
        val result = dest.substring(0, dstart) + source.substring(start, end) + dest.substring(dend)
        return if (validPrefix.matches(result)) null else ""
    }
}
