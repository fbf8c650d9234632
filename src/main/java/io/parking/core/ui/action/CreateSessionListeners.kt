/*
 * Connects the create-session screen's zone picker, rate picker and location lookup to
 * CreateSessionController, forwarding user and location events to it. The zone listener asks for
 * fine location permission when the prompt shows, hands the result to LocationPermissionConsumer
 * and stores the subscription in the controller's disposables; zone choices fill the entry field,
 * log an analytics event and go to the view model. The rate listener acts only on confirmation,
 * running the controller's rate transition with the scene, view state, picker and index it was
 * built with. The last-location listener passes a known location straight to the controller, and
 * otherwise requests updates delivered to the controller's callback.
 */
package io.parking.core.ui.action

import android.Manifest
import android.app.Activity
import android.location.Location
import android.os.Looper
import androidx.core.os.bundleOf
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.OnSuccessListener
import com.passportparking.mobile.buffaloroam.R
import com.tbruyelle.rxpermissions2.RxPermissions
import io.parking.core.ui.addDisposable
import io.parking.core.ui.widgets.picker.zone.ZonePicker
import io.parking.core.ui.widgets.picker.zone.item.ZonePickerItem
import io.parking.core.ui.widgets.picker.zone.item.ZonePickerItemType
import io.passportlabs.ui.ratepicker.Increment
import io.passportlabs.ui.ratepicker.RatePickerView
import io.passportlabs.ui.ratepicker.RatePickerRate
import androidx.transition.Scene

class ZoneSelectionListener internal constructor(val controller: CreateSessionController) :
    ZonePicker.Listener {
  /**
   * Logs the prompt, then requests the permission only while an activity is attached; with no
   * activity nothing is requested.
   */
  override fun onLocationPromptShown() {
    controller.analytics.logEvent("location_prompt")
    controller.activity?.let {
      RxPermissions(it)
          .let { it.request(Manifest.permission.ACCESS_FINE_LOCATION) }
          .subscribe(LocationPermissionConsumer(this))
          .let { controller.disposables.addDisposable(it) }
    }
  }

  override fun onZoneSelected(item: ZonePickerItem) {
    // Recent and nearby items carry a zone and are handled alike; the no-nearby item passes its
    // text instead, and other types are ignored.
    when(item.type) {
       ZonePickerItemType.TYPE_RECENT,
       ZonePickerItemType.TYPE_NEARBY -> {
        controller.entryText?.text = item.zone?.number
        // A missing zone number becomes an empty string here, while the text view above receives
        // null.
        controller.entryPicker?.setEntryText(item.zone?.number ?: "", true)

        controller.analytics.logEvent("create_session_zone_pill",
            bundleOf("zone_number" to controller.entryText?.text.toString()))
        item.zone?.let { controller.viewModel.selectZone(it) }
      }
      ZonePickerItemType.TYPE_NO_NEARBY -> controller.viewModel.onNoNearbyZonesSelected(item.text)
      else -> {}
    }
  }

  override fun onPickerDismissed() {
  }

  override fun onZoneTitleChanged(item: ZonePickerItem?) {
    (controller.view?.findViewById<ZonePicker>(R.id.zonePicker))
        ?.setTitle(
            item?.type.let {
              // The plain let runs even when item is null, so the null branch sets an empty title;
              // a missing resources object yields a null title.
              when (it) {
                null -> ""
                ZonePickerItemType.TYPE_NEARBY -> controller.resources?.getString(R.string.nearby)
                ZonePickerItemType.TYPE_RECENT -> controller.resources?.getString(R.string.recent)
                else -> controller.resources?.getString(R.string.zone)
              }
            })
  }
}

class RatePickerListener internal constructor(
    private val ratePicker: RatePickerView,
    private val controller: CreateSessionController,
    private val transition: Scene,
    private val viewState: ZoneSelectViewModel.ViewState,
    private val index: Int
) : RatePickerView.RatePickerListener {
  override fun onDismissed() {
    super.onDismissed()
  }

  override fun onShortcutSelected(shortcut: RatePickerRate.Shortcut) {

  }

  override fun onIncrementEnded(increment: Increment) {

  }

  override fun onIncrementChanged(increment: Increment) {

  }

  override fun onIncrementStarted(increment: Increment) {

  }

  override fun onConfirmed() {
    controller.runRateTransitionFor(transition, viewState, ratePicker, index)
  }
}

internal class LastLocationListener<TResult>(
    private val activity: Activity,
    private val controller: CreateSessionController,
    private val client: FusedLocationProviderClient
) : OnSuccessListener<Location> {
  override fun onSuccess(location: Location?) {
    // A null location means none was available, so updates are requested instead.
    if (location != null) {
      controller.onLocationReceived(location)
    } else {
      // Balanced power priority; timing values come from the controller and are passed to
      // setInterval and setFastestInterval.
      val locationRequest =
          LocationRequest()
              .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
              .setInterval(controller.getUpdateIntervalMs())
              .setFastestInterval(controller.getRefreshDelayMs())
      val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
      val settingsClient = LocationServices.getSettingsClient(activity)
      settingsClient.checkLocationSettings(builder.build())
      // Updates arrive through the controller's callback on the calling thread's looper.
      client.requestLocationUpdates(
          locationRequest, controller.getLocationCallback(), Looper.myLooper())
    }
  }
}
