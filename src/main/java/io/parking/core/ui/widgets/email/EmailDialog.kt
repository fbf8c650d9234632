/*
 * Wraps an AlertDialog around the email entry layout and hands the typed address to an
 * EmailListener. Confirm leaves the dialog open, so the caller can show progress with setLoading,
 * then showError or dismiss. Cancel dismisses the dialog itself before telling the listener.
 */
package io.parking.core.ui.widgets.email

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.buffaloroam.R

/**
 * Asks for the email address receipts go to: confirm hands it to the listener (which checks and
 * saves it), cancel tells it that no receipt is sent.
 */
class EmailDialog(activity: Activity, private val listener: EmailListener) {

    interface EmailListener {
        fun onEmailEntered(email: String?)
        fun onEmailNotSent()
    }

    private val view: View = activity.layoutInflater.inflate(R.layout.view_email_entry, null)
    private val dialog: AlertDialog = AlertDialog.Builder(activity).setView(view).create()
    private val input: TextInputLayout = view.findViewById(R.id.emailTextInputLayout)

    init {
        view.findViewById<View>(R.id.buttonConfirm).setOnClickListener {
            // The last error is cleared before each attempt, so a stale message doesn't stay
            // beside new input.
            input.error = null
            listener.onEmailEntered(view.findViewById<EditText>(R.id.emailEditText).text.toString().trim())
        }
        view.findViewById<View>(R.id.buttonCancel).setOnClickListener {
            dialog.dismiss()
            listener.onEmailNotSent()
        }
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    fun setLoading(loading: Boolean) {
        // INVISIBLE rather than GONE keeps space reserved for both views, so swapping them doesn't
        // resize the dialog.
        view.findViewById<View>(R.id.progressBar).visibility = if (loading) View.VISIBLE else View.INVISIBLE
        view.findViewById<Button>(R.id.buttonConfirm).visibility = if (loading) View.INVISIBLE else View.VISIBLE
    }

    fun showError(error: String?) {
        input.error = error
    }
}
