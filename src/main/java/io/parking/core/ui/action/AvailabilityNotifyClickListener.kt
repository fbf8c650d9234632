/*
 * Handles a tap on a space's availability icon by reporting the space to the controller and then
 * showing that space's availability notifications as warnings.
 */
package io.parking.core.ui.action

import android.view.View
import android.widget.ImageView
import io.parking.core.data.space.Space
import io.parking.core.ui.action.CreateSessionController.NotificationStyle

internal class AvailabilityNotifyClickListener(
    private val space: Space,
    private val controller: CreateSessionController,
    view: ImageView,
    private val state: ZoneSelectViewModel.ViewState
) : View.OnClickListener {

  override fun onClick(view: View) {
    controller.onSpacePolicyClick(space)
    // Notifications come from the state captured at construction, not re-read at click time; a
    // null availability or an empty list shows nothing.
    val spacePolicyMessages = state.spaceAvailability?.notifications
    if (!spacePolicyMessages.isNullOrEmpty()) {
      controller.displayNotifications(
          spacePolicyMessages, NotificationStyle.WARNING)
    }
  }
}
