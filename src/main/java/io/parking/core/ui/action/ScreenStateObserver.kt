/*
 * Drives the zone-selection screen from view-model state. Each emitted state's screen value picks
 * one branch, which may update the loader, swap scenes, start a view-model fetch or check, or
 * route a received quote toward payment. The fetched and checked flags in the state guard each
 * load, so a repeated emission of the same screen does not start the request again. Every branch
 * is followed by the space-notification and error-state updates.
 */
package io.parking.core.ui.action

import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.transition.Scene
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.getAcceptedPaymentMethods
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.ui.action.CreateSessionController.NotificationStyle
import io.parking.core.ui.action.ZoneSelectViewModel.Screen
import io.parking.core.ui.addDisposable
import io.parking.core.ui.beginTransition
import io.parking.core.ui.throttledClicks
import io.parking.core.ui.format.createBottomSheetPlain
import io.parking.core.ui.payments.PaymentResultViewModel
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.notification.MessageBanner
import io.parking.core.ui.widgets.picker.space.SpacePicker
import timber.log.Timber
import java.util.Locale

class ScreenStateObserver(val controller: CreateSessionController) : Observer<ZoneSelectViewModel.ViewState> {
  override fun onChanged(state: ZoneSelectViewModel.ViewState) {
    // Logs at error level on every emission, not only on failures.
    Timber.e("screen: ${state.screen}, changeScene: ${state.changeScene}")
    when (state.screen) {
      Screen.ENTER_ZONE -> {
        controller.view?.findViewById<LoaderBar>(ViewIds.loader)?.startAnimation()

        if (state.changeScene) {
          // The double-bangs require the view and activity to exist whenever a scene change is
          // requested; otherwise this throws.
          val root: ViewGroup = controller.view?.findViewById(
              R.id.sceneRoot)!!
          val newScene = Scene.getSceneForLayout(root, R.layout.scene_enter_zone,
              controller.activity!!)
          newScene.beginTransition(
              controller.activity, null)
        }
        controller.onZoneSceneRequested(state)
      }
      Screen.ENTER_VEHICLE -> {
        controller.view?.findViewById<LoaderBar>(ViewIds.loader)?.markRestartPending()
        // ENTER_VEHICLE requires a selected zone; a null zone throws here.
        controller.onVehicleSceneRequested(state, state.selectedZone!!)
        controller.bindEditListeners()
      }
      Screen.ENTER_SPACE -> {
        controller.view?.findViewById<LoaderBar>(ViewIds.loader)?.markRestartPending()
        // A scene change rebuilds the space scene. Otherwise, only a freshly loaded page refreshes
        // the picker, and a banner appears when no further page was found.
        if (state.changeScene) {
          controller.onSpaceSceneRequested(state)
          controller.onRateChanged(state)
          controller.bindEditListeners()
        } else if (state.newPageLoaded) {
          controller.view?.findViewById<SpacePicker>(R.id.spacePicker)
              ?.setItems(state.spaces)
          if (!state.newPageFound) {
            controller.resources?.getString(R.string.all_spaces_shown)?.let {
              controller.showNotifications(MessageBanner.factory.create(it))
            }
          }
        }
      }
      Screen.CHECK_ZONE_AVAILABILITY -> {
        controller.view?.findViewById<LoaderBar>(ViewIds.loader)?.startAnimation()
        // A closed zone finishes the activity when the zone was preselected; otherwise it resets
        // the view model.
        if (state.errorType == ZoneSelectViewModel.ViewState.ErrorType.ZONE_CLOSED) {
          if (controller.viewModel.isZonePreselected()) {
            controller.activity?.finish()
          } else {
            controller.viewModel.reset()
          }
        }
        // The availability check runs only once per selected zone; later emissions with the flag
        // set skip it.
        if (!state.checkedZoneAvailability) {
          controller.viewModel.checkZoneAvailability(state.selectedZone!!)
        }
      }
      Screen.LOAD_ZONE_CONFIGURATION -> {
        controller.view?.findViewById<LoaderBar>(ViewIds.loader)?.startAnimation()
        if (!state.fetchedZoneSuggestions) {
          // Zone selection is requested only when no zone was preselected; the fetch-state update
          // runs in both cases.
          if (!controller.viewModel.isZonePreselected()) {
            controller.onZoneSelectRequested()
          }
          controller.onFetchStateChanged(state)
        }
      }
      Screen.CHECK_SPACE_AVAILABILITY -> {
        controller.view?.findViewById<LoaderBar>(ViewIds.loader)?.startAnimation()
        if (!state.checkedSpaceAvailability) {
          controller.viewModel.checkSpaceAvailability(state.selectedSpace!!)
        }
      }
      Screen.FETCH_RATES -> {
        controller.view?.findViewById<LoaderBar>(ViewIds.loader)?.startAnimation()
        if (!state.fetchedRates) {
          controller.viewModel.resetRateFetch()
        }
      }
      Screen.MULTI_ZONE_OPTION -> {
        controller.onMultiZoneFound(state.multiOptionZones)
      }
      Screen.FETCH_SPACES -> {
        controller.view?.findViewById<LoaderBar>(ViewIds.loader)?.startAnimation()
        if (!state.fetchedSpaces) {
          controller.viewModel.fetchSpaces(state.selectedZone!!)
        }
        // This sits outside the fetch guard, so zone notifications are redisplayed on every
        // FETCH_SPACES emission.
        state.zoneAvailability?.notifications?.let {
          controller.displayNotifications(it, NotificationStyle.DEFAULT, true)
        }
      }
      Screen.FETCH_VEHICLES -> {
        controller.view?.findViewById<LoaderBar>(ViewIds.loader)?.startAnimation()
        if (!state.fetchedVehicles) {
          controller.viewModel.fetchVehicles(state.selectedZone!!)
        }
        state.zoneAvailability?.notifications?.let {
          controller.displayNotifications(it, NotificationStyle.DEFAULT, true)
        }
      }
      Screen.FETCH_QUOTE -> {
        // While the quote loads, the duration container swallows all touches; QUOTE_RECEIVED
        // restores pass-through.
        if (!state.fetchedQuote) {
          controller.startParkLoading()
          controller.view?.findViewById<ViewGroup>(R.id.durationSelectionContainer)
              ?.setOnTouchListener(TouchConsumingListener)
        }
      }
      Screen.QUOTE_RECEIVED -> {
        controller.paymentViewModel.setScreen(PaymentResultViewModel.Screen.CREATE_SESSION_SCREEN)
        val quote = state.quote
        val acceptedPaymentMethods = quote?.getAcceptedPaymentMethods()
        // A missing quote or accepted-method list skips routing but still reaches the fee and
        // touch handling below.
        if (quote != null && acceptedPaymentMethods != null) {
          val walletAccepted = acceptedPaymentMethods.contains(
              PaymentOption.PaymentOptionKeys.WALLET.name.toLowerCase(Locale.ROOT))
          val cardAvailable = PaymentOption.PaymentOptionCreditCards.values().any { card ->
            acceptedPaymentMethods.contains(
                card.name.toLowerCase(Locale.ROOT))
          }
          when {
            // The when branches are tested in order, so wallet-only quotes never reach the card
            // check. Without wallet support, state is applied only after the bottom sheet's single
            // item is picked.
            quote.isWalletOnly() && !walletAccepted -> {
              controller.activity?.let {
                createBottomSheetPlain(it) {
                  setTitle(controller.getStringSafe(R.string.wallet_only_alert_title))
                  setMessage(controller.getStringSafe(R.string.wallet_only_alert_body))
                  setItems(listOf(controller.getStringSafe(R.string.continue_title)))
                  setOnItemSelected { _, _ ->
                    controller.applyState(state)
                  }
                  build().show()
                }
              }
            }
            quote.isWalletOnly() && walletAccepted -> {
              controller.applyState(state)
            }
            // For a quote that is not wallet-only, any accepted card name starts the payment flow
            // instead of applying the state directly.
            cardAvailable -> {
              controller.viewModel.startPaymentFlow()
            }
            else -> {
              controller.applyState(state)
            }
          }
        }

        // The fee is the first payment option's total, for example 4.5 for options [4.5, 6.0], or
        // 0 when there are no options.
        val total = state.quote!!.paymentOptions?.firstOrNull()?.total ?: 0f
        controller.setParkingFee(total)

        // Touches are re-enabled on the duration container and the park button leaves its loading
        // state.
        controller.view?.findViewById<ViewGroup>(R.id.durationSelectionContainer)
            ?.setOnTouchListener(TouchPassThroughListener)
        controller.view?.findViewById<LoadingButton>(R.id.parkButton)
            ?.setLoading(false)
      }
      Screen.ENTER_RATE -> {
        // Before the quote has been shown, the entry state is applied. After that, park-button
        // clicks are throttled and each one resets zone availability and dismisses the
        // notification, with the subscription kept in the controller's disposables.
        if (!state.showedQuote) {
          controller.onEntryStateChanged(state)
        } else {
          controller.disposables.addDisposable(
              controller.view?.findViewById<LoadingButton>(R.id.parkButton)?.button?.throttledClicks()
                  ?.subscribe {
                    controller.viewModel.resetZoneAvailability()
                    controller.dismissNotification()
                  })
        }
      }
      Screen.ENTER_RATE_QUOTE_EXPIRED -> {
        // The refresh call receives whether a space is currently selected.
        controller.setDurationRefresh(state.selectedSpace != null)
      }
      Screen.CARD_FETCHED -> {
        controller.applyState(state)
      }
      // WALLET_FETCHED changes nothing here but still gets the two trailing updates.
      Screen.WALLET_FETCHED -> {}
    }
    // These run after every branch, so notification and error display reflect the final state of
    // each emission.
    controller.onSpaceNotificationChanged(state)
    controller.applyErrorState(state)
  }
}
