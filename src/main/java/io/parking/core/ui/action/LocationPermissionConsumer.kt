/*
 * Reacts to a location-permission result by passing it to the view model first; when it is denied,
 * it also shows a banner whose action opens this app's system settings page.
 */
package io.parking.core.ui.action

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ui.widgets.notification.MessageBanner
import io.reactivex.functions.Consumer

class LocationPermissionConsumer(private val listener: ZoneSelectionListener) : Consumer<Boolean> {
  override fun accept(grantEnabled: Boolean) {
    listener.controller.viewModel.updateSceneChange(grantEnabled)
    if (!grantEnabled) {
      val packageName = listener.controller.activity?.packageName
      val message = listener.controller.resources?.getString(R.string.gps_message)
      // If the activity or resources are unavailable, no banner is shown.
      if (packageName != null && message != null) {
        listener.controller.showNotifications(MessageBanner.factory.create(message).also {
          it.setAction {
            Intent().apply {
              // The package URI points the settings screen at this app's own details page.
              action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
              data = Uri.fromParts("package", packageName, null)
            }.also { intent ->
              listener.controller.startActivity(intent)
              // All banners are dismissed once settings has been launched.
              listener.controller.dismissAll()
            }
          }
        })
      }
    }
  }

}
