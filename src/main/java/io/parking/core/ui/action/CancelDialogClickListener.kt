/*
 * Shared dialog listener that cancels the dialog whichever button is pressed.
 */
package io.parking.core.ui.action

import android.content.DialogInterface

internal object CancelDialogClickListener : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    dialog.cancel()
  }
}
