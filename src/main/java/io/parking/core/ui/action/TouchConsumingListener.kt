package io.parking.core.ui.action

import android.view.MotionEvent
import android.view.View

// Swallows every touch so the view it is attached to ignores input.
object TouchConsumingListener : View.OnTouchListener {

  /**
   * Returning true marks the event handled, so the view's own touch handling never runs.
   */
  override fun onTouch(view: View, event: MotionEvent): Boolean {
    return true
  }
}
