/*
 * On click, empties the bound text field and blanks the error shown by its input layout.
 */
package io.parking.core.ui.payments

import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout

class ClearInputClickListener(private val editText: EditText, private val layout: TextInputLayout) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        editText.text.clear()
        layout.error = ""
    }
}
