package io.parking.core.ui.action

import android.content.DialogInterface

internal class ConfirmRunClickListener(private val action: () -> Unit) :
    DialogInterface.OnClickListener {
  /**
   * Runs the action whatever button index is passed; i is ignored.
   */
  override fun onClick(di: DialogInterface, i: Int) {
    action()
  }
}
