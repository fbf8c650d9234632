package io.parking.core.ui.action

import android.content.DialogInterface

internal class ConfirmRunClickListener(private val action: () -> Unit) :
    DialogInterface.OnClickListener {
  /**
   * Runs the action whatever button index is passed; which is ignored.
   */
  override fun onClick(dialog: DialogInterface, which: Int) {
    action()
  }
}
