/*
 * Runs the given action on any dialog button click, ignoring which button was pressed.
 */
package io.parking.core.ui.payments

import android.content.DialogInterface

internal class DialogConfirmListener(private val action: () -> Unit) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        action()
    }
}
