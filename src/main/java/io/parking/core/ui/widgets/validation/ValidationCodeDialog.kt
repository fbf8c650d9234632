package io.parking.core.ui.widgets.validation

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.buffaloroam.R

/**
 * Asks for a validation code: confirm hands the code to the listener (which checks and redeems
 * it), cancel tells it that none was applied.
 */
class ValidationCodeDialog(activity: Activity, private val listener: ValidationCodeListener) {

    interface ValidationCodeListener {
        fun onValidationCodeEntered(code: String?)
        fun onNoCodeValidated()
    }

    private val view: View = activity.layoutInflater.inflate(R.layout.view_validation_code_entry, null)
    private val dialog: AlertDialog = AlertDialog.Builder(activity).setView(view).create()
    private val input: TextInputLayout = view.findViewById(R.id.validationTextInputLayout)
    private val editText: EditText = view.findViewById(R.id.validationCodeEditText)

    val code: String get() = editText.text.toString().trim()

    init {
        view.findViewById<View>(R.id.buttonConfirm).setOnClickListener {
            input.error = null
            listener.onValidationCodeEntered(code)
        }
        view.findViewById<View>(R.id.buttonCancel).setOnClickListener {
            dialog.dismiss()
            listener.onNoCodeValidated()
        }
        view.findViewById<View>(R.id.clearButton).setOnClickListener { editText.text.clear() }
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    fun setLoading(loading: Boolean) {
        view.findViewById<View>(R.id.progressBar).visibility = if (loading) View.VISIBLE else View.INVISIBLE
        view.findViewById<Button>(R.id.buttonConfirm).visibility = if (loading) View.INVISIBLE else View.VISIBLE
    }

    fun showError(error: String?) {
        input.error = error
    }
}
