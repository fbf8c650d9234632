/*
 * Click listener that only dismisses the AlertDialog it was built with; the location dialog uses
 * it for its cancel button.
 */
package io.parking.core.ui.findparking.map

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DismissDialogOnClickListener(private val dialog: AlertDialog) : View.OnClickListener {
  override fun onClick(v: View?) {
    dialog.dismiss()
  }
}
