package io.parking.core.ui.action

import android.view.MotionEvent
import android.view.View

// Lets every touch through to the normal handling.
object TouchPassThroughListener : View.OnTouchListener {

  /**
   * Returning false leaves the event unhandled, so the view processes it normally.
   */
  override fun onTouch(view: View, event: MotionEvent): Boolean {
    return false
  }
}
