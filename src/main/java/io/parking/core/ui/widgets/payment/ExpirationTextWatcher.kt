/*
 * Reformats the month part of an expiry field as it is typed: it pads a lone month digit, appends
 * the slash after two digits, and on backspace removes the slash together with the second digit.
 */
package io.parking.core.ui.widgets.payment

import android.text.Editable
import android.text.TextWatcher

class ExpirationTextWatcher : TextWatcher {
    private var deleting = false
    // Set before an edit made here so that the callback it causes is skipped
    private var ignoreChange = false

    override fun afterTextChanged(editable: Editable?) {
        when {
            ignoreChange -> ignoreChange = false
            // Backspacing "12/" leaves "12"; deleting index 1 turns it into "1", so the slash is
            // not appended straight back.
            deleting && editable != null && editable.length == 2 -> {
                ignoreChange = true
                editable.delete(1, 2)
            }
            else -> {
                val str: String = editable.toString()

                when {
                    // A first digit from 2 to 9 can only be a one-digit month, so "5" becomes
                    // "05/".
                    str.length == 1 && !arrayOf("0", "1").contains(str) -> {
                        ignoreChange = true
                        editable?.replace(0, editable.length, ("0$str" + "/"), 0, 3)
                    }
                    str.length == 2 -> {
                        // No ignoreChange is set here; the nested callback sees three characters
                        // and matches no branch.
                        editable?.replace(0, editable.length, "$str/", 0, 3)
                    }
                }
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // blank
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // count is the number of characters inserted, so zero means the edit only removed text.
        deleting = count == 0
    }
}
