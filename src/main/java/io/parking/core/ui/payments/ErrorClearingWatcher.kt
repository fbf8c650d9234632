/*
 * Clears an input layout's error as the user types into its field.
 */
package io.parking.core.ui.payments

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputLayout

class ErrorClearingWatcher(private val layout: TextInputLayout) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A before of 0 means no old characters were replaced, so only pure insertions clear the
        // error, while deletions and replacements leave it.
        if (before == 0) {
            layout.error = ""
        }
    }

    override fun afterTextChanged(s: Editable?) = Unit

}
