/*
 * Runs the screen that starts a parking session. The user picks a zone, then a space or a vehicle,
 * then a duration, and finally gets a payment confirmation in a child router. ZoneSelectViewModel
 * holds the state and is observed through ScreenStateObserver. PaymentResultViewModel carries
 * confirmation results back, and they are handled only when its screen is CREATE_SESSION_SCREEN.
 * Each step swaps a layout into R.id.sceneRoot with a transition and rebinds the shared fields
 * entryText, entryPicker, zoneTitleView and errorView to the new views, so number pad, keyboard
 * and picker input reach the current step. Injection in onFirstViewCreated must happen before any
 * code reads the lateinit view models.
 */
package io.parking.core.ui.action

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.Observer
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.Rate
import io.parking.core.data.space.Space
import io.parking.core.data.zone.Notification
import io.parking.core.data.zone.Zone
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.addDisposable
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.beginTransition
import io.parking.core.ui.format.buildParkingLabels
import io.parking.core.ui.format.formatCurrency
import io.parking.core.ui.goToScene
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.payments.PaymentResultViewModel
import io.parking.core.ui.action.ZoneSelectViewModel.ViewState.ErrorType as ViewStateError
import io.parking.core.ui.rate.toRatePickerRate
import io.parking.core.ui.rate.toRatePickerShortcut
import io.parking.core.ui.vehicle.add.AddVehicleController
import io.parking.core.ui.scenes.vehicle.formatLicensePlate
import io.parking.core.ui.scenes.zone.ZoneInfoController
import io.parking.core.ui.throttledClicks
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.notification.MessageBanner
import io.parking.core.ui.widgets.base.CardPicker
import io.parking.core.ui.widgets.base.EntryPicker
import io.parking.core.ui.widgets.controller.ControllerNavigator
import io.parking.core.ui.widgets.numberpad.NumberPad
import io.parking.core.ui.widgets.numberpad.NumberPadController
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker
import io.parking.core.ui.widgets.picker.space.SpacePicker
import io.parking.core.ui.widgets.picker.vehicle.VehiclePicker
import io.parking.core.ui.widgets.picker.zone.ZonePicker
import io.passportlabs.ui.ratepicker.Increment
import io.passportlabs.ui.ratepicker.LogLevel
import io.passportlabs.ui.ratepicker.RatePickerRate
import io.passportlabs.ui.ratepicker.RatePickerView
import io.passportlabs.ui.ratepicker.RateState
import timber.log.Timber
import javax.inject.Inject

/**
 * A Conductor controller whose args Bundle is filled by create(): "showMenu" always, and "zoneId"
 * only when one is given. onFetchStateChanged later reads "zoneId" back with getLong.
 */
class CreateSessionController(
  args: Bundle
) : BaseController(args) {

  private var screenTag = "create_session"

  /**
   * Read on every access, so it always reflects the current screenTag value.
   */
  override val screenName get() = screenTag

  /**
   * Injected in onFirstViewCreated. Because it is lateinit, any access before injection throws
   * UninitializedPropertyAccessException.
   */
  @Inject
  lateinit var viewModel: ZoneSelectViewModel

  /**
   * Picker for the current step (zone, space or vehicle). The scene methods reassign it, and
   * number pad input and pill clicks pass the typed text to its applyFilter.
   */
  var entryPicker: EntryPicker? = null

  /**
   * Stored by setDuration from a shortcut, a rate picker increment or the rate defaults.
   * startParkLoading force-unwraps it, so a quote can only be requested after one of those paths
   * has run.
   */
  private var duration: Long? = null

  /**
   * This is the [TextView] that renders entry to the user on the top of the screen.
   *
   * For alphanumeric zones, this may also be an invisible [EditText]
   */
  var entryText: TextView? = null
    private set

  /**
   * Title above the entry. onEntryReset sets its alpha to 0.5 and showErrorMessage sets it to 0,
   * so the title is hidden while errorView shows an error. The space scene points it at
   * spaceTitleTextView.
   */
  private var zoneTitleView: TextView? = null

  /**
   * Rebound to R.id.errorView by onZoneSceneRequested and by the space scene's enter action. Error
   * display depends on it being set for the current scene.
   */
  var errorView: TextView? = null

  /**
   * Shared with the payment confirmation flow. Its result LiveData is observed by
   * confirmStateObserver, and its screen field decides whether a result belongs to this
   * controller.
   */
  @Inject
  lateinit var confirmPaymentSharedViewModel: PaymentResultViewModel

  /**
   * Used to open the payment confirmation inside confirmationRouter, and the app review and
   * session detail screens on this controller's router.
   */
  @Inject
  lateinit var mainNavigationEventHandler: AppNavigator

  /**
   * Created the first time confirmPayment runs. The isInitialized check there guards against
   * creating a second child router for the same container.
   */
  private lateinit var confirmationRouter: Router

  /**
   * Tag given to the rate picker hint banner, so dismissNotificationTag can remove only that
   * banner and leave other notifications in place.
   */
  private val notificationTag = "ratePickerNotifTag"

  override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
    // attachToRoot is false because Conductor attaches the returned view to the container itself.
    return inflater.inflate(R.layout.view_create_session, container, false)
  }

  init {
    // RETAIN_DETACH keeps the view while the controller is detached. The current scene, entry text
    // and picker contents are still there after returning from AddVehicleController or
    // ZoneInfoController.
    setRetainViewMode(Controller.RetainViewMode.RETAIN_DETACH)
  }

  override fun onViewBound(view: View) {
    super.onViewBound(view)

    // fromActiveSessions and showUpArrow are passed to the base toolbar setup. The toolbar is
    // found by the shared ViewIds id rather than by a layout-specific id.
    setupToolbar(toolbar = view.findViewById(ViewIds.toolbar), showUpArrow = true, fromActiveSessions = true)
  }

  override fun onAttach(view: View) {
    super.onAttach(view)
    // Back on the vehicle step (after adding a vehicle), the vehicles are fetched again.
    viewModel.viewStateLiveData.value?.takeIf { it.screen == ZoneSelectViewModel.Screen.ENTER_VEHICLE }
        ?.selectedZone?.let { viewModel.fetchVehicles(it) }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Ends the updates requestLastLocation asks for when no location was cached.
    activity?.let { LocationServices.getFusedLocationProviderClient(it).removeLocationUpdates(locationCallback) }
  }

  /**
   * Runs once, for the first view. Injection must come first because both observe calls read
   * lateinit fields filled by ConductorInjection.inject. Both observers are registered with this
   * controller as their lifecycle owner.
   */
  override fun onFirstViewCreated() {
    super.onFirstViewCreated()
    ConductorInjection.inject(this)
    viewModel.viewStateLiveData.observe(this, ScreenStateObserver(this))
    confirmPaymentSharedViewModel.result.observe(this, confirmStateObserver)
  }

  /**
   * Saves the duration for startParkLoading, then fills the two duration labels from
   * buildParkingLabels, using the rate's createdAt and timezone. labels.first goes to
   * durationTextFor and labels.second to durationTextUntil. Needs a current state with a non-null
   * rate, otherwise the !! calls throw.
   */
  fun setDuration(duration: Long) {
    this.duration = duration
    val state =
      viewModel.viewStateLiveData.value!!
    val rate = state.rate!!

    val labels = buildParkingLabels(
        activity as Context, duration, rate.createdAt, rate.timezone)

    view?.findViewById<TextView>(R.id.durationTextFor)?.text = labels.first
    view?.findViewById<TextView>(R.id.durationTextUntil)?.text = labels.second
  }

  /**
   * Puts the fee into the park button text through button_text_continue_fee, formatted in the
   * rate's currency. Like setDuration, it requires a state whose rate is set.
   */
  fun setParkingFee(fee: Float) {
    val state =
      viewModel.viewStateLiveData.value!!
    val rate = state.rate!!

    view?.findViewById<LoadingButton>(R.id.parkButton)?.setButtonText(resources?.getString(
        R.string.button_text_continue_fee,
        formatCurrency(fee, rate.currency, activity as Context)))
  }

  /**
   * Removes only the banner tagged notificationTag, which is the rate picker hint. Called on
   * shortcut taps, park button taps and rate picker dismissal.
   */
  fun dismissNotificationTag() {
    dismissNotification(notificationTag)
  }

  /**
   * Forwards only to entryPicker.applyFilter and leaves entryText alone, so callers set the
   * visible text themselves. Vehicle and space pill clicks pass isAlpha true, while number pad
   * input goes through applyFilter with its default.
   */
  private fun setEntryText(value: String?, isAlpha: Boolean = false) {
    this.entryPicker?.applyFilter(value, isAlpha)
  }

  /**
   * Clears the error state whenever the entry text changes.
   */
  private val textEntryTargetTextWatcher: TextWatcher by lazy {
    object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        // Don't care
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Don't care still
      }

      /**
       * Every change, including deletions and programmatic text sets, restores the normal entry
       * look through onEntryReset.
       */
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        onEntryReset()
      }
    }
  }

  /**
   * Hides the error message and restores the title and entry colors.
   */
  private fun onEntryReset() {
    errorView?.visibility = View.GONE
    // 0.5 is the title's normal, dimmed alpha on these scenes. showErrorMessage lowers it to 0,
    // and this line brings it back.
    zoneTitleView?.alpha = 0.5f
    entryText?.setTextColor(ContextCompat.getColor(activity as Context, R.color.textColor))
  }

  /**
   * Takes a string resource id. Hides the title, turns the entry text to R.color.error and shows
   * the message in errorView. The next keypress or text change undoes it through onEntryReset.
   */
  private fun showErrorMessage(message: Int) {
    errorView?.visibility = View.VISIBLE
    zoneTitleView?.alpha = 0.0f
    entryText?.setTextColor(ContextCompat.getColor(activity as Context, R.color.error))
    errorView?.text = resources?.getString(message)
  }

  private val zonePickerListener = object : CardPicker.PickerListener<Zone> {

    override fun onItemClicked(item: Zone) {
      viewModel.selectZone(item)
    }

    override fun onEnd() {
    }
  }

  /**
   * Opens the soft keyboard for alphanumeric space entry. Also used by the keyboard button to
   * reopen the keyboard after it was closed.
   */
  private fun onZoneEntered() {
    entryText?.requestFocus()
    // Focus is requested first so that the keyboard targets the entry field.
    val inputService = activity?.getSystemService(Context.INPUT_METHOD_SERVICE)
    (inputService as InputMethodManager).showSoftInput(entryText, InputMethodManager.SHOW_IMPLICIT)
  }

  /**
   * Does nothing for a null zone. Otherwise it logs the zone number and pushes ZoneInfoController
   * for the zone's id onto this controller's router. Every notification banner action and the info
   * button lead here.
   */
  private fun onZoneInfoClick(zone: Zone?) {
    // Show the Zone Info controller
    zone?.let {
      analytics.log("create_session_zone_info", bundleOf("zone_number" to it.number))
      ControllerNavigator.navigate(router, ZoneInfoController.forZoneId(it.id))
    }
  }

  private val vehiclePickerListener = object : VehiclePicker.VehiclePickerListener {

    // Shows the formatted plate, hands the vehicle to viewModel.selectVehicle, then filters the
    // picker by the raw licensePlateNumber with isAlpha true. item.vehicle must be non-null here,
    // because of the !! calls.
    override fun onItemClicked(item: VehiclePicker.VehicleWrapper) {
      analytics.log("create_session_select_vehicle_pill")
      entryText?.text = item.vehicle?.let { formatLicensePlate(it) }
      viewModel.selectVehicle(item.vehicle!!)
      setEntryText(item.vehicle!!.licensePlateNumber, true)
    }

    override fun onEnd() {

    }

    // Tries AddVehicleController.forLocation first, with the selected zone's location.cc and
    // location.state. It falls back to a plain AddVehicleController only when the zone has no
    // location or that navigate call returns null. Either way, onAttach refetches vehicles when
    // the user comes back.
    override fun onNewVehicleClick() {
      analytics.log("create_session_add_vehicle")
      val state =
        viewModel.viewStateLiveData.value!!

      val location = state.selectedZone?.location

      if (location != null) {
        if (ControllerNavigator.navigate(router,
            AddVehicleController.forLocation(
                location.cc, location.state)) != null) {
          return
        }
      }

      ControllerNavigator.navigate(router, AddVehicleController())
    }
  }

  private val viewModelStateObserver = Observer<ZoneSelectViewModel.ViewState> { state ->
    if (state == null) {
      return@Observer
    }

    // Errors are handled before the screen switch. applyErrorState clears the error afterwards, so
    // each error is shown once.
    applyErrorState(state)

    when (state.screen) {
      ZoneSelectViewModel.Screen.ENTER_SPACE -> onSpaceSceneRequested(state)
      ZoneSelectViewModel.Screen.ENTER_VEHICLE -> state.selectedZone?.let { onVehicleSceneRequested(state, it) }
      else -> {
      }
    }
  }

  /**
   * Turns the state's errorType into feedback. Zone closed and zone/space not found get the inline
   * error; the other errors get banners. NONE skips everything, including clearError. Every other
   * value, even one matched by the empty else branch, ends with viewModel.clearError().
   */
  fun applyErrorState(state: ZoneSelectViewModel.ViewState) {
    if (state.errorType != ViewStateError.NONE) {
      when (state.errorType) {
        ViewStateError.ZONE_CLOSED -> {
          // Only notifications marked required are shown, as ERROR banners. The inline zone-closed
          // message appears even when there is no availability data or no notifications.
          val zoneAvailability = state.zoneAvailability
          if (zoneAvailability != null) {
            val notifications = zoneAvailability.notifications

            if (notifications != null) {
              val errorNotifications = notifications.filter { it.required }

              showNotifications(errorNotifications,
                  NotificationStyle.ERROR)
            }
          }
          showErrorMessage(R.string.error_zone_closed_friendly_message)
        }
        ViewStateError.ZONE_NOT_FOUND -> showErrorMessage(R.string.error_zone_does_not_exist)
        ViewStateError.SPACE_CLOSED -> showNotification(R.string.error_space_closed)
        ViewStateError.SPACE_NOT_FOUND -> showErrorMessage(R.string.error_space_does_not_exist)
        // A banner is shown and then the hosting activity is finished. Whether the banner stays
        // visible after that depends on how showNotification is hosted.
        ViewStateError.SINGLE_ZONE_NOT_FOUND -> {
          showNotification(R.string.error_zone_not_found)
          activity?.finish()
        }
        // Switches the duration area to its refresh container (details hidden, progress gone).
        // When serverErrorFetchingRates is false, the entry text and picker filter are also
        // cleared; on a server error the typed entry is kept.
        ViewStateError.FETCH_RATES_FAILED -> {
          setDurationVisibility(View.INVISIBLE, View.VISIBLE, View.GONE)
          showNotification(R.string.error_rates)
          if (!state.serverErrorFetchingRates) {
            entryText?.text = ""
            setEntryText("")
          }
        }
        // errorDescription is matched against QuoteService error types in showQuoteError. A null
        // description shows nothing, although the error is still cleared below.
        ViewStateError.FETCH_QUOTE_FAILED -> {
          val quoteErrorType = state.errorDescription
          if (quoteErrorType != null) {
            showQuoteError(quoteErrorType)
          }
        }
        else -> {
          // No Op
        }
      }
      viewModel.clearError()
    }
  }

  private val spacePickerListener = object : CardPicker.PickerListener<Space> {

    // Shows the space number and logs it only when a zone is selected. Then it selects the space
    // and filters the picker with isAlpha true, like the vehicle pill path.
    override fun onItemClicked(item: Space) {
      entryText?.text = item.number
      val zoneNumber = viewModel.viewStateLiveData.value?.selectedZone?.number
      if (zoneNumber != null) {
        analytics.log("create_session_space_pill",
            bundleOf("zone_number" to zoneNumber, "space_number" to item.number))
      }
      viewModel.selectSpace(item)
      setEntryText(item.number, true)
    }

    override fun onEnd() {
      val spacePicker = view?.findViewById<SpacePicker>(R.id.spacePicker)
      // The next page of spaces is loaded when the picker is gone or has no filter.
      if (spacePicker == null || !spacePicker.hasFilter) {
        viewModel.resetNextPage()
      }
    }
  }

  /**
   * state.quote must be set, because confirmPayment force-unwraps it. After the confirmation is
   * opened, viewModel.refreshSpaces() is called.
   */
  fun applyState(
    state: ZoneSelectViewModel.ViewState,
    card: Card? = null
  ) {
    confirmPayment(state, card)
    viewModel.refreshSpaces()
  }

  private fun confirmPayment(
    state: ZoneSelectViewModel.ViewState,
    card: Card?
  ) {
    val quote = state.quote!!
    // The child router is created on first use and reused for later confirmations; a confirmation
    // that closes itself takes its view with it.
    if (!::confirmationRouter.isInitialized) {
      confirmationRouter = getChildRouter(
          view?.findViewById<RelativeLayout>(ViewIds.confirmationContainer) as ViewGroup).setPopsLastView(true)
    }
    // spaceOrLpn takes the space number first, then the vehicle plate, then an empty string.
    // zoneName and zoneNumber also fall back to empty strings, and paymentAccountId is null when
    // no card is passed.
    mainNavigationEventHandler.openConfirmPayment(
        confirmationRouter, quote.id, null, zoneName = state.selectedZone?.name ?: "",
        spaceOrLpn = state.selectedSpace?.number
            ?: state.selectedVehicle?.licensePlateNumber ?: "",
        zoneNumber = state.selectedZone?.number ?: "", paymentAccountId = card?.id
    )
  }

  /**
   * Drops notifications with empty messages, can merge the rest into one, turns each message's
   * HTML into plain text and shows one MessageBanner per notification in the given style. Example
   * with coalesce: messages "A", "B" and "C" become "A<br>B<br>C", which fromHtml renders as three
   * lines in one banner.
   */
  private fun showNotifications(notifications: List<Notification>,
    style: NotificationStyle = NotificationStyle.DEFAULT,
    coalesce: Boolean = false) {
    var mNotifications = notifications.filter {
      it.message.isNotEmpty()
    }

    // Merging only happens when more than one non-empty message is left; a single message passes
    // through unchanged.
    if(coalesce && mNotifications.count() > 1) {
      var combinedMessage = ""
      mNotifications.forEach {
        combinedMessage = if(combinedMessage == "") {
          "${it.message}"
        } else {
          val separatedMessage = "$combinedMessage<br>"
          "$separatedMessage${it.message}"
        }
      }
      mNotifications =
        mNotifications.slice(0..0)
      // The combined text is written into the first Notification object itself, so that object's
      // message also changes for whoever else holds it.
      mNotifications.firstOrNull()?.message = combinedMessage
    }

    // All three styles use the same action: open zone info for the currently selected zone, then
    // hide the banner. They differ only in background tint and icon.
    val messageBanners = mNotifications.map {
      val message = HtmlCompat.fromHtml(it.message, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
      when(style) {
        NotificationStyle.ERROR -> MessageBanner(message, R.drawable.notification_background_primary,
            backgroundTint = R.color.error, icon = R.drawable.ic_warning,
            doAction = { view ->
              val selectedZone = viewModel.viewStateLiveData.value?.selectedZone
              onZoneInfoClick(selectedZone)
              view.hide()
            }, actionColor = R.color.onAccent)
        NotificationStyle.WARNING -> MessageBanner(message, R.drawable.notification_background_primary,
            backgroundTint = R.color.warn, icon = R.drawable.ic_warning,
            doAction = { view ->
              val selectedZone = viewModel.viewStateLiveData.value?.selectedZone
              onZoneInfoClick(selectedZone)
              view.hide()
            }, actionColor = R.color.onAccent)
        NotificationStyle.DEFAULT -> MessageBanner(message, R.drawable.notification_background_primary,
            backgroundTint = R.color.success, icon = R.drawable.ic_info_black_24dp,
            doAction = { view ->
              val selectedZone = viewModel.viewStateLiveData.value?.selectedZone
              onZoneInfoClick(selectedZone)
              view.hide()
            }, actionColor = R.color.onAccent)
      }
    }
    showNotifications(*messageBanners.toTypedArray())
  }

  /**
   * Results for other screens return early and are not reset, because the view model is shared.
   * Every result handled here, including ones that match no branch, ends with reset() so the same
   * value is not acted on twice.
   */
  private val confirmStateObserver = Observer<PaymentResultViewModel.Result> {
    if (it == null) {
      return@Observer
    }

    if (confirmPaymentSharedViewModel.screen != PaymentResultViewModel.Screen.CREATE_SESSION_SCREEN) {
      return@Observer
    }

    when (it) {
      PaymentResultViewModel.Result.SUCCESS -> {
        activity?.finish()
      }
      // Selects the same space again, or the vehicle when no space is selected, and switches the
      // duration area to its progress bar. Assumes a space or a vehicle is in the state, because
      // of the !! calls.
      PaymentResultViewModel.Result.QUOTE_EXPIRED -> {
        val state = viewModel.viewStateLiveData.value

        if (state!!.selectedSpace != null) {
          viewModel.selectSpace(state.selectedSpace!!)
        } else {
          viewModel.selectVehicle(state.selectedVehicle!!)
        }

        setDurationVisibility(View.INVISIBLE, View.INVISIBLE, View.VISIBLE)
      }
      // The app review opens only when userId is known. The session detail branch below likewise
      // needs sessionId.
      PaymentResultViewModel.Result.SUCCESS_SHOW_APP_REVIEW -> {
        confirmPaymentSharedViewModel.userId?.let { id ->
          mainNavigationEventHandler.openAppReview(router, id)
        }
      }
      PaymentResultViewModel.Result.SUCCESS_SHOW_SMS -> {
        confirmPaymentSharedViewModel.sessionId?.let { id ->
          mainNavigationEventHandler.openSessionDetail(router, id)
        }
      }
      else -> {
      }
    }

    confirmPaymentSharedViewModel.reset()
  }

  /**
   * Switches to scene_enter_vehicle. Zone labels are written in the enter action only when there
   * is no saved zone. At transition start the picker gets the state's vehicles (empty if null).
   * Picker listener and entryPicker are bound both right after beginTransition and again at
   * transition start. entryText is pointed at plateText.
   */
  fun onVehicleSceneRequested(state: ZoneSelectViewModel.ViewState,
    selectedZone: Zone) {
    // Needs an attached view and activity; the !! calls throw otherwise.
    val sceneRoot = view?.findViewById<ViewGroup>(R.id.sceneRoot)!!
    val newScene = Scene.getSceneForLayout(
        sceneRoot, R.layout.scene_enter_vehicle, activity!!)

    newScene.setEnterAction {
      if (!viewModel.hasSavedZone()) {
        view?.findViewById<TextView>(R.id.zoneText)?.text = selectedZone.number
        view?.findViewById<TextView>(R.id.zoneTitleTextView)?.text = selectedZone.name
      }
    }

    newScene.beginTransition(activity, R.transition.transition_vehicle_scene,
        object: TransitionListenerAdapter() {
          override fun onTransitionStart(transition: Transition) {
            super.onTransitionStart(transition)

            val vehiclePicker = view?.findViewById<VehiclePicker>(R.id.vehiclePicker)

            vehiclePicker?.setVehicles(state.vehicles ?: emptyList())
            vehiclePicker?.setListener(vehiclePickerListener)
            entryPicker = vehiclePicker
            // Uses state.selectedZone rather than the selectedZone parameter, so the state itself
            // must carry a zone.
            showZoneInfoButton(state.selectedZone!!)
          }
        })

    val vehiclePicker = view?.findViewById<VehiclePicker>(R.id.vehiclePicker)
    vehiclePicker?.setListener(vehiclePickerListener)
    entryPicker = vehiclePicker
    entryText = view?.findViewById(R.id.plateText)
  }

  /**
   * Switches to scene_enter_space. With no saved zone, the title falls back to entered_zone_label
   * with the operator login when the zone has no name. The enter action points zoneTitleView at
   * the space title, so error styling dims that title. entryText is not rebound here;
   * onRateChanged binds it.
   */
  fun onSpaceSceneRequested(state: ZoneSelectViewModel.ViewState) {
    val sceneRoot = view?.findViewById<ViewGroup>(R.id.sceneRoot)!!
    val newScene = Scene.getSceneForLayout(
        sceneRoot, R.layout.scene_enter_space, activity!!)

    newScene.setEnterAction {
      if (!viewModel.hasSavedZone()) {
        view?.findViewById<TextView>(R.id.zoneText)?.text = state.selectedZone?.number
        view?.findViewById<TextView>(R.id.zoneTitleTextView)?.text =
          state.selectedZone?.name ?: activity?.getString(R.string.entered_zone_label,
            viewModel.getOperatorLogin(activity as Context))
      }

      zoneTitleView = view?.findViewById(R.id.spaceTitleTextView)
      errorView = view?.findViewById(R.id.errorView)
    }

    newScene.beginTransition(activity, R.transition.transition_space_scene,
        object : TransitionListenerAdapter() {
          override fun onTransitionStart(transition: Transition) {
            super.onTransitionStart(transition)

            val spacePicker = view?.findViewById<SpacePicker>(R.id.spacePicker)
            val spaceList = state.spaces

            // Items are set only when both the space list and the picker exist; otherwise the
            // picker keeps whatever it already shows.
            if (spaceList != null && spacePicker != null) {
              spacePicker.setItems(spaceList)
            }

            spacePicker?.setListener(spacePickerListener)
            entryPicker = spacePicker
            showZoneInfoButton(state.selectedZone!!)
          }
        })
  }

  /**
   * Switches to scene_enter_zone with no transition listener. The enter action starts the loader
   * and writes the select_zone title with the operator login.
   */
  fun onZoneSelectRequested() {
    val sceneRoot = view?.findViewById<ViewGroup>(R.id.sceneRoot)!!

    val newScene = Scene.getSceneForLayout(
        sceneRoot, R.layout.scene_enter_zone, activity!!)

    newScene.setEnterAction {
      view?.findViewById<LoaderBar>(ViewIds.loader)?.start()

      zoneTitleView = view?.findViewById(R.id.zoneTitleTextView)

      zoneTitleView?.text = activity?.getString(R.string.select_zone,
          viewModel.getOperatorLogin(activity as Context))
    }

    newScene.goToScene(activity, transitionListener = null)
  }

  /**
   * Binds the shared fields to the zone scene's views. The number pad's Enter searches for the
   * typed zone number, and zone picks go through ZoneSelectionListener.
   */
  fun onZoneSceneRequested(state: ZoneSelectViewModel.ViewState) {
    entryText = view?.findViewById(R.id.zoneText)
    zoneTitleView = view?.findViewById(R.id.zoneTitleTextView)
    errorView = view?.findViewById(R.id.errorView)

    setupNumberPad(view?.findViewById(R.id.numberPad), object : NumberPadController.Listener {
      override fun onEnterClicked() {
        val zoneNumber = entryText?.text.toString()
        analytics.log("create_session_zone", bundleOf("zone_number" to zoneNumber))
        viewModel.searchZoneNumber(zoneNumber)
      }
    })

    if (!viewModel.hasSavedZone()) {
      zoneTitleView?.text = activity?.getString(R.string.select_zone,
          viewModel.getOperatorLogin(activity as Context))
    }

    val zonePicker = view?.findViewById<ZonePicker>(ViewIds.zonePicker)
    zonePicker?.setListener(ZoneSelectionListener(this))
    entryPicker = zonePicker

    val nearbyZones = state.nearbyZones
    val recentZones = state.recentZones
    // Zone lists are filled and the loader stopped only once both nearby and recent lists are
    // present, so the loader keeps running until both have arrived.
    if (nearbyZones != null && recentZones != null) {
      zonePicker?.setLocationEnabled(state.locationEnabled)
      zonePicker?.setNearbyZones(nearbyZones)
      zonePicker?.setRecentZones(recentZones)
      view?.findViewById<LoaderBar>(ViewIds.loader)?.stop()
    }
  }

  /**
   * getLong returns 0 when "zoneId" is missing. So with no saved zone and no zone argument, this
   * path starts the location lookup and the nearby zone fetch. Otherwise the zone is selected by
   * the argument id, guarded by zoneRequested so it is requested only once.
   */
  fun onFetchStateChanged(state: ZoneSelectViewModel.ViewState) {
    if (!viewModel.hasSavedZone() && args.getLong("zoneId") == 0L) {
      requestLocation()
      viewModel.fetchNearbyZones()
    } else if (!state.zoneRequested) {
      viewModel.selectZoneId(args.getLong("zoneId"))
    }
  }

  /**
   * toggleSoftInput flips the keyboard's current state. After IME Done, this closes the keyboard
   * before the space is submitted.
   */
  private fun toggleKeyboard() {
    entryText?.requestFocus()
    val inputService = activity?.getSystemService(Context.INPUT_METHOD_SERVICE)
    (inputService as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
  }

  /**
   * Sets up space entry for the selected zone. With alphaNumericSpacesEnabled, input comes through
   * the soft keyboard into hiddenSpaceText: number pad and hint are hidden, Enter or Done submits,
   * and the keyboard button reopens the keyboard. Without it, entryText is spaceText and the
   * number pad's Enter submits.
   */
  fun onRateChanged(state: ZoneSelectViewModel.ViewState) {
    val zone = state.selectedZone
    if (zone != null) {
      val settings = zone.settings
      if (settings != null && settings.alphaNumericSpacesEnabled) {
        // Alphanumeric spaces are typed with the soft keyboard into a hidden field
        entryText = view?.findViewById<EditText>(R.id.hiddenSpaceText)
        entryText?.addTextChangedListener(textEntryTargetTextWatcher)
        onZoneEntered()
        view?.findViewById<NumberPad>(ViewIds.numberPad)?.visibility = View.INVISIBLE
        view?.findViewById<FrameLayout>(ViewIds.hintContainer)?.visibility = View.INVISIBLE

        val hiddenSpaceText = view?.findViewById<EditText>(R.id.hiddenSpaceText)
        // Submits only on ACTION_UP, so one Enter press, which delivers both a down and an up
        // event, triggers one search.
        hiddenSpaceText?.setOnKeyListener { _, keyCode, event ->
          if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
            submitSpaceNumber(zone.number)
            true
          } else {
            false
          }
        }
        // Other editor actions return false and get the default handling. Done closes the
        // keyboard, then submits.
        hiddenSpaceText?.setOnEditorActionListener { _, actionId, _ ->
          if (actionId != EditorInfo.IME_ACTION_DONE) {
            false
          } else {
            toggleKeyboard()
            submitSpaceNumber(zone.number)
            true
          }
        }
        view?.findViewById<AlphaButton>(R.id.keyboardButton)?.setOnClickListener {
          onZoneEntered()
        }
        return
      }
    }

    entryText = view?.findViewById(R.id.spaceText)
    view?.findViewById<EditText>(R.id.hiddenSpaceText)?.visibility = View.GONE
    view?.findViewById<AlphaButton>(R.id.keyboardButton)?.visibility = View.INVISIBLE
    setupNumberPad(view?.findViewById(R.id.numberPad), object : NumberPadController.Listener {
      override fun onEnterClicked() {
        submitSpaceNumber(state.selectedZone?.number)
      }
    })
  }

  /**
   * Strips leading zeros and turns an empty result into "0". For example, "0042" becomes "42", and
   * "000" or "" becomes "0". The result is logged, then passed to searchSpaceNumber.
   */
  private fun submitSpaceNumber(zoneNumber: String?) {
    var spaceNumber = entryText?.text.toString().trimStart('0')
    if (spaceNumber.isEmpty()) {
      spaceNumber = "0"
    }
    analytics.log("create_session_space",
        bundleOf("zone_number" to zoneNumber, "space_number" to spaceNumber))
    viewModel.searchSpaceNumber(spaceNumber)
  }

  /**
   * Builds a dialog listing the zones that share the typed number. The controller's view serves
   * only as the parent for layout params; the dialog view is not attached to it.
   */
  fun onMultiZoneFound(zones: List<Zone>?) {
    activity?.let { activity ->
      val zoneNumber = entryText?.text.toString()
      val alertBuilder = AlertDialog.Builder(activity)

      val inflater = activity.layoutInflater

      val alertView = inflater
        .inflate(R.layout.view_zone_multi_option_alert, view as ViewGroup, false)

      val dialog = alertBuilder.setView(alertView).create()
      analytics.log("create_session_zone_from_mutli_zones_alert",
          bundleOf("zone_number" to zoneNumber))
      setupMultiZoneDialog(zoneNumber, zones as ArrayList<Zone>, alertView, dialog)
      // Display the custom alert dialog on interface
      dialog.show()
    }
  }

  /**
   * The choice is kept both in selectedZone and in each option's isSelected flag, and the confirm
   * button stays disabled until a row is tapped. Confirm selects the zone and dismisses. Cancel
   * calls resetFetchedVehicles and dismisses.
   */
  private fun setupMultiZoneDialog(zoneNumber: String, zones: ArrayList<Zone>,
    alertView: View, dialog: AlertDialog) {
    var selectedZone: ZoneOption? = null

    val confirmButton = alertView.findViewById<Button>(R.id.buttonConfirm)
    val cancel = alertView.findViewById<Button>(R.id.buttonCancel)
    val title = alertView.findViewById<TextView>(R.id.zoneMultiOptionTitle)
    val subTitle = alertView.findViewById<TextView>(R.id.zoneMultiOptionSubtitle)
    val zonesList = alertView.findViewById<ListView>(R.id.zoneMultliZoneListView)

    title.text = resources?.getString(R.string.multiple_zone_results_title, zoneNumber)
    subTitle.text = resources?.getString(R.string.select_desired_location)

    val listOfZones = ArrayList(
      zones.map {
        ZoneOption(zone = it, isSelected = false)
      })

    val adapter = ZoneAdapter(activity as AppCompatActivity, listOfZones)

    val params = zonesList.layoutParams

    // 76dp per row. Example at density 2: each row is 152px, so two zones give 304px, and five
    // zones give 2.5 × 152 = 380px. The half row shows there is more to scroll.
    val rowHeight = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      76.0f, resources?.displayMetrics
    )

    if(listOfZones.count() > 3) {
      // Show two and a half rows when there are more than three zones
      params.height = (rowHeight * 2.5).toInt()
    } else {
      // The float row height is truncated before multiplying, so the list height is a whole number
      // of truncated rows.
      params.height = listOfZones.count() * rowHeight.toInt()
    }

    zonesList.layoutParams = params

    zonesList.requestLayout()

    zonesList.setAdapter(adapter)

    zonesList.choiceMode = ListView.CHOICE_MODE_SINGLE

    // ZoneOption is a plain class, so indexOf finds the previous choice by reference. The tapped
    // row's check image is also painted directly, so it shows right away, alongside
    // notifyDataSetChanged.
    zonesList.setOnItemClickListener { _, view, i, _ ->

        selectedZone?.let {
          listOfZones[listOfZones.indexOf(it)].isSelected = false
        }

        selectedZone = listOfZones[i]
        listOfZones[i].isSelected = true
        adapter.notifyDataSetChanged()

        // Change the check image to checked
        val checkImage = view.findViewById<View>(R.id.zoneSelectCheckBoxImage) as ImageView
        checkImage.setImageDrawable(resources?.getDrawable(R.drawable.ic_check, null))
        checkImage.setColorFilter(
          ContextCompat.getColor(activity as Context, R.color.colorAccent), PorterDuff.Mode.SRC_IN
        )
        enableButton(confirmButton)
      }

    confirmButton?.isEnabled = false
    confirmButton?.isClickable = false

    confirmButton.setOnClickListener {
      analytics.log("create_session_zone_from_mutli_zones_confirm",
          bundleOf("zone_number" to zoneNumber))
      if (selectedZone != null) {
        viewModel.selectZone(selectedZone!!.zone)
        dialog.dismiss()
      }
    }
    cancel.setOnClickListener {
      analytics.log("create_session_zone_from_mutli_zones_cancel",
          bundleOf("zone_number" to zoneNumber))
      viewModel.resetFetchedVehicles()
      dialog.dismiss()
    }
  }

  /**
   * [BaseAdapter] for list of [Zone] wrapped in a [ZoneOption] to display zones in selectable list
   *
   * @property dataSource the zones to list
   */
  private inner class ZoneAdapter(context: Context,
    private val dataSource: ArrayList<ZoneOption>) :
    BaseAdapter() {
    /**
     * Rows are inflated from the adapter's own context. Drawables and colors are resolved through
     * the enclosing controller.
     */
    private val inflater: LayoutInflater = context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
      return dataSource.size
    }

    override fun getItem(position: Int): Any {
      return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
      return position.toLong()
    }

    /**
     * Reuses convertView when given. The check image is set in both branches, so a recycled row
     * never keeps the previous row's check state.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
      var rowView = convertView

      if (rowView == null) {
        rowView = inflater.inflate(R.layout.view_zone_multi_list_item, parent, false)
      }
      val cityTextView = rowView!!.findViewById<View>(R.id.cityName) as TextView
      val stateTextView = rowView.findViewById<View>(R.id.stateName) as TextView

      val zoneOption = getItem(position) as ZoneOption

      val checkBoxImage = rowView.findViewById<View>(R.id.zoneSelectCheckBoxImage) as ImageView

      cityTextView.text = zoneOption.zone.location?.city
      stateTextView.text = zoneOption.zone.location?.state

      val isSelected = zoneOption.isSelected
      if (!isSelected) {
        // change the check box image to unchecked
        checkBoxImage.setImageDrawable(resources?.getDrawable(R.drawable.code_circle_filled, null))
        checkBoxImage.setColorFilter(
          ContextCompat.getColor(activity as Context, R.color.unselectedRadioButton), PorterDuff.Mode.SRC_IN
        )
      } else {
        // change the check box image to checked
        checkBoxImage.setImageDrawable(resources?.getDrawable(R.drawable.ic_check, null))
        checkBoxImage.setColorFilter(
          ContextCompat.getColor(activity as Context, R.color.colorAccent), PorterDuff.Mode.SRC_IN
        )
      }
      return rowView
    }
  }

  /**
   * Pairs a zone with a mutable selection flag. Equality is by reference, which the dialog's
   * indexOf lookup depends on.
   */
  class ZoneOption constructor(val zone: Zone, var isSelected: Boolean)

  /**
   * Every edit confirmation shares the update_session_value message. onConfirm is handed to
   * ConfirmRunClickListener for the positive button.
   */
  private fun showConfirmDialog(title: Int, onConfirm: () -> Unit) {
    val builder = AlertDialog.Builder(activity as AppCompatActivity)
    builder.setTitle(title)
    builder.setMessage(R.string.update_session_value)
    builder.setPositiveButton(R.string.confirm, ConfirmRunClickListener(onConfirm))
    builder.setNegativeButton(R.string.cancel, CancelDialogClickListener)
    builder.create().show()
  }

  /**
   * Makes the summary fields tappable after a confirmation dialog. The zone (only without a saved
   * zone) resets fetched vehicles. The space, unless on a space step, resets the selected space.
   * The plate, unless on a vehicle step, resets fetched rates. Needs a current state because of
   * the !! calls.
   */
  fun bindEditListeners() {
    if(!viewModel.hasSavedZone()) {
      view?.findViewById<TextView>(R.id.zoneText)?.setOnClickListener {
        showConfirmDialog(R.string.update_zone_number) {
          analytics.log("create_session_change_zone")
          viewModel.resetFetchedVehicles()
        }
      }
    }
    if (viewModel.viewStateLiveData.value!!.screen != ZoneSelectViewModel.Screen.FETCH_SPACES &&
      viewModel.viewStateLiveData.value!!.screen != ZoneSelectViewModel.Screen.ENTER_SPACE &&
      viewModel.viewStateLiveData.value!!.screen != ZoneSelectViewModel.Screen.CHECK_SPACE_AVAILABILITY) {
      view?.findViewById<TextView>(R.id.spaceTextView)?.setOnClickListener {
        showConfirmDialog(R.string.update_space_number) {
          analytics.log("create_session_change_space")
          viewModel.resetSelectedSpace()
        }
      }
    }
    if (viewModel.viewStateLiveData.value!!.screen != ZoneSelectViewModel.Screen.FETCH_VEHICLES &&
      viewModel.viewStateLiveData.value!!.screen != ZoneSelectViewModel.Screen.ENTER_VEHICLE) {
      view?.findViewById<TextView>(R.id.plateText)?.setOnClickListener {
        showConfirmDialog(R.string.update_vehicle) {
          analytics.log("create_session_change_vehicle")
          viewModel.resetFetchedRates()
        }
      }
    }
  }

  /**
   * The enter action binds the duration scene in order: defaults, fields, edit listeners,
   * shortcuts, picker, space notifications, then space info. A single-shortcut rate marks the
   * payment screen as CREATE_SESSION_SCREEN; other rates start the hint observer.
   */
  private fun runRateTransition(
    scene: Scene,
    state: ZoneSelectViewModel.ViewState,
    picker: RatePickerView?,
    transitionRes: Int
  ) {
    scene.setEnterAction {
      showZoneInfoButton(state.selectedZone!!)

      applyRateDefaults()

      bindSessionFields(state)

      bindEditListeners()

      setShortcutListener(state, state.rate!!)

      updateRatePicker(state.rate!!)

      onSpaceNotificationChanged(state)

      setupSpaceInfo(state)

      if(isSingleShortcut(state.rate!!)) {
        viewModel.resetZoneAvailability()
        confirmPaymentSharedViewModel.screen = PaymentResultViewModel.Screen.CREATE_SESSION_SCREEN
      } else {
        observeDuration()
      }

      // Park button taps are throttled, and each tap resets zone availability and removes the
      // hint. The subscription goes into compositeDisposable.
      val disposable = view?.findViewById<LoadingButton>(R.id.parkButton)?.button
          ?.throttledClicks()?.subscribe {
        viewModel.resetZoneAvailability()
        dismissNotificationTag()
      }

      compositeDisposable.addDisposable(disposable)

      // The picker joins the ratePicker frame only now. Its setup listener, whose onConfirmed
      // started this transition, is replaced so the transition does not run again.
      if (picker != null) {
        view?.findViewById<FrameLayout>(R.id.ratePicker)?.addView(picker)
        picker.setListener(null)
        setRatePickerListener(picker)
      }
    }
    scene.beginTransition(
      activity,
      transitionRes,
      object : TransitionListenerAdapter() {
        // A picker animates in; for shortcuts-only rates the first shortcut is selected instead.
        // In both cases the loader stops and the duration views fade in.
        override fun onTransitionStart(transition: Transition) {
          super.onTransitionStart(transition)

          if (picker != null) {
            picker.animateIn()
          } else {
            view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.selectItem(0)
          }

          view?.findViewById<LoaderBar>(ViewIds.loader)?.stop()
          showDurationViews()
          showZoneInfoButton(state.selectedZone!!)
        }
      })
  }

  /**
   * With a saved zone, the zone number, title, divider and info button are hidden. The texts are
   * still filled, and the zone title falls back to entered_zone_label with the operator login.
   */
  private fun bindSessionFields(state: ZoneSelectViewModel.ViewState) {
    if(viewModel.hasSavedZone()) {
      view?.findViewById<TextView>(R.id.zoneText)?.visibility = View.GONE
    }
    if(viewModel.hasSavedZone()) {
      view?.findViewById<TextView>(R.id.zoneTitleTextView)?.visibility = View.GONE
    }
    if(viewModel.hasSavedZone()) {
      view?.findViewById<View>(R.id.zoneDivider)?.visibility = View.GONE
    }
    if(viewModel.hasSavedZone()) {
      view?.findViewById<ImageButton>(R.id.infoButton)?.visibility = View.GONE
    }

    view?.findViewById<TextView>(R.id.plateTitleTextView)?.text = activity?.getString(R.string.vehicle)
    view?.findViewById<TextView>(R.id.spaceTitleTextView)?.text = activity?.getString(R.string.space)

    view?.findViewById<TextView>(R.id.zoneText)?.text = state.selectedZone?.number
    view?.findViewById<TextView>(R.id.spaceTextView)?.text = state.selectedSpace?.number
    view?.findViewById<TextView>(R.id.plateText)?.text =
      state.selectedVehicle?.let { formatLicensePlate(it) }
    view?.findViewById<TextView>(R.id.zoneTitleTextView)?.text =
      state.selectedZone?.name ?: activity?.getString(R.string.entered_zone_label,
        viewModel.getOperatorLogin(activity as Context))
  }

  /**
   * Space availability notifications are shown as WARNING banners, and the button gets a
   * warn-tinted warning icon. With none, the button is visible only when the space has a policy,
   * and INVISIBLE otherwise, so it keeps its place in the layout.
   */
  fun onSpaceNotificationChanged(state: ZoneSelectViewModel.ViewState) {
    val spacePolicy = state.selectedSpace?.spacePolicy
    val hasSpacePolicy = !spacePolicy.isNullOrEmpty()
    val notifications = state.spaceAvailability?.notifications
    val notificationButton = view?.findViewById<ImageButton>(R.id.spaceNotificationButton)

    if (!notifications.isNullOrEmpty()) {
      showNotifications(notifications, NotificationStyle.WARNING)
      notificationButton?.setImageResource(R.drawable.ic_warning)
      notificationButton?.setColorFilter(ContextCompat.getColor(activity as Context, R.color.warn))
      notificationButton?.visibility = View.VISIBLE
    } else {
      notificationButton?.visibility = if (hasSpacePolicy) View.VISIBLE else View.INVISIBLE
    }
  }

  /**
   * Replaces spaceTextView's layout params so it is centered below spaceTitleTextView. For a
   * selected space, the notification button is wired to AvailabilityNotifyClickListener with the
   * space, this controller, the button and the state.
   */
  private fun setupSpaceInfo(state: ZoneSelectViewModel.ViewState) {
    val spaceTextLayout = view?.findViewById<RelativeLayout>(R.id.spaceTextLayout)
    val spaceTextView = spaceTextLayout?.findViewById<TextView>(R.id.spaceTextView)

    val params = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
    params.addRule(RelativeLayout.CENTER_IN_PARENT)
    params.addRule(RelativeLayout.BELOW, R.id.spaceTitleTextView)
    spaceTextView?.layoutParams = params

    val notificationButton = view?.findViewById<ImageView>(R.id.spaceNotificationButton)
    val space = state.selectedSpace
    // This runs after onSpaceNotificationChanged and shows the button for any selected space.
    if (space != null) {
      notificationButton?.visibility = View.VISIBLE
      notificationButton?.setOnClickListener(
          AvailabilityNotifyClickListener(space, this, notificationButton, state))
    }
  }

  /**
   * Opens spacePolicy as a URI with ACTION_VIEW. When no app can handle it,
   * ActivityNotFoundException is caught and a generic error is shown. A space without a policy
   * does nothing.
   */
  fun onSpacePolicyClick(space: Space?) {
    if (space != null) {
      val spacePolicy = space.spacePolicy
      if (spacePolicy != null) {
        analytics.log("create_session_space_policy", bundleOf("zone_number" to space.number))
        try {
          startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(spacePolicy)))
        } catch (e: ActivityNotFoundException) {
          showGenericError()
        }
      }
    }
  }

  /**
   * Shows the refresh container. A tap switches to the progress bar and selects the current space
   * again when isSpace is true, or the current vehicle otherwise.
   */
  fun setDurationRefresh(isSpace: Boolean) {
    setDurationVisibility(View.INVISIBLE, View.VISIBLE, View.GONE)

    view?.findViewById<AlphaButton>(R.id.durationEntryRefreshButton)?.setOnClickListener {
      setDurationVisibility(View.INVISIBLE, View.INVISIBLE, View.VISIBLE)

      if (isSpace) {
        val state =
          viewModel.viewStateLiveData.value!!
        viewModel.selectSpace(state.selectedSpace!!)
      } else {
        val state =
          viewModel.viewStateLiveData.value!!
        viewModel.selectVehicle(state.selectedVehicle!!)
      }
    }
  }

  /**
   * True only for shortcuts-only rates with exactly one shortcut. Null shortcuts give a null
   * count, which is not 1, so the result is false.
   */
  private fun isSingleShortcut(rate: Rate): Boolean {
    return rate.isShortcutsOnly && rate.shortcuts?.count() == 1
  }

  private fun setShortcutListener(state: ZoneSelectViewModel.ViewState, rate: Rate) {
    val shortcutPicker = view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)

    // A tap removes the hint, logs the shortcut, marks its duration in the picker and updates
    // labels and fee. For rates that are not shortcuts-only, it also moves the rate picker, the
    // first child of the ratePicker frame, to the same shortcut.
    shortcutPicker?.setListener(object : CardPicker.PickerListener<Rate.Shortcut> {
      override fun onItemClicked(item: Rate.Shortcut) {
        dismissNotificationTag()
        analytics.log("create_session_shortcut_pill",
            bundleOf("zone_number" to state.selectedZone?.number,
                "shortcut_description" to item.description,
                "shortcut_label" to item.label,
                "shortcut_name" to item.name,
                "shortcut_duration" to item.duration))
        view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.setDuration(item.duration)
        setDuration(item.duration)
        setParkingFee(item.parkingFee)

        if (!rate.isShortcutsOnly) {
          val ratePickerView =
            view?.findViewById<FrameLayout>(R.id.ratePicker)?.children?.firstOrNull() as? RatePickerView?
          ratePickerView?.setRateFromShortcut(item.toRatePickerShortcut())
        }
      }

      override fun onEnd() {
        // Nothing to do here
      }
    })
  }

  private fun setRatePickerListener(ratePickerView: RatePickerView) {
    // Without activity resources, such as when detached, no listener is set, and picker changes
    // will not update labels or fee.
    if (activity?.resources == null) {
      return
    }

    ratePickerView.setListener(object : RatePickerView.RatePickerListener {
      // Keeps the shortcut pills in step when the rate picker lands on a shortcut.
      override fun onShortcutSelected(shortcut: RatePickerRate.Shortcut) {
        view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.setDuration(shortcut.duration)
      }

      override fun onConfirmed() {
      }

      // Zero-minute increments are ignored. Otherwise the labels and fee follow the increment and
      // the pill selection is cleared. An increment with no shortcut sets the pill duration to 0,
      // so no pill shows as matching.
      override fun onIncrementChanged(increment: Increment) {
        if (increment.minutes == 0L) {
          return
        }

        setDuration(increment.duration)
        setParkingFee(increment.parkingFee)
        val shortcutPicker = view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)
        shortcutPicker?.clearSelection()

        if (increment.shortcut.isEmpty()) {
          shortcutPicker?.setDuration(0L)
        }

        analytics.log("create_session_picker_change")
      }

      override fun onIncrementStarted(increment: Increment) {
        println("We hit our min: $increment")
      }

      // Reaching the end of the increments shows the max_duration_reached banner.
      override fun onIncrementEnded(increment: Increment) {
        activity?.let { activity ->
          showNotifications(MessageBanner.create(activity.getString(R.string.max_duration_reached)))
        }
      }

      override fun onDismissed() {
        dismissNotificationTag()
      }
    })
  }

  /**
   * Does nothing when applicationContext is null. The picker is verbose-logging and its setup
   * listener reacts only to onConfirmed. setRatePickerListener later replaces it with the working
   * listener.
   */
  private fun showRatePicker(scene: Scene, state: ZoneSelectViewModel.ViewState,
    transitionRes: Int) {
    applicationContext?.let {
      val picker = RatePickerView(it)
      picker.logLevel = LogLevel.VERBOSE
      // Run the scene transition once the picker has taken the rate
      picker.setListener(object : RatePickerView.RatePickerListener {
        override fun onShortcutSelected(shortcut: RatePickerRate.Shortcut) {
        }

        override fun onConfirmed() {
          runRateTransition(scene, state, picker, transitionRes)
        }

        override fun onIncrementChanged(increment: Increment) {
        }

        override fun onIncrementStarted(increment: Increment) {
        }

        override fun onIncrementEnded(increment: Increment) {
        }

        override fun onDismissed() {
        }
      })
      applyRate(state, picker)
    }
  }

  private fun showRatePickerHint() {
    // Uses a custom layout and the shared tag, so dismissNotificationTag can remove it.
    showNotifications(MessageBanner(layout = R.layout.rate_picker_hint, tag = notificationTag))
  }

  /**
   * 2 s, used as the fastest interval of location updates when no cached location exists.
   */
  private val refreshDelayMs = 2000L

  /**
   * 10 s, the requested interval of those same high-accuracy updates.
   */
  private val updateIntervalMs = 10000L

  /**
   * Re-centers zoneText below the zone title, then shows and wires the info button only when no
   * saved zone exists.
   */
  private fun showZoneInfoButton(zone: Zone) {
    // Show the arrow button to view zone details
    val zoneText = view?.findViewById<TextView>(R.id.zoneText)
    val params = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
    params.addRule(RelativeLayout.CENTER_IN_PARENT)
    params.addRule(RelativeLayout.BELOW, R.id.zoneTitleTextView)
    zoneText?.layoutParams = params

    if (!viewModel.hasSavedZone()) {
      val infoButton = view?.findViewById<ImageView>(R.id.infoButton)
      infoButton?.visibility = View.VISIBLE
      infoButton?.setOnClickListener {
        onZoneInfoClick(zone)
      }
    }
  }

  /**
   * Each non-null duration is passed to markRatePickerHintShown, and the hint banner appears only
   * when that call returns true.
   */
  private fun observeDuration() {
    viewModel.observeDuration().observe(this, Observer<Long> {
      if(it == null) return@Observer

      // Mark this hint as visible
      if(viewModel.markRatePickerHintShown(it)) {
        showRatePickerHint()
      }
    })
  }

  /**
   * Runs an enter [Transition] based on the screen state.
   *
   * @param state the current state used to determine which scene to use.
   */
  fun onEntryStateChanged(state: ZoneSelectViewModel.ViewState) {
    val layout: Int
    val transitionRes: Int
    // Without a selected space, the vehicle duration layout and its transition are used; otherwise
    // the space ones.
    if (state.selectedSpace == null) {
      layout = R.layout.scene_enter_duration_vehicle
      transitionRes = R.transition.transition_enter_duration_plate_scene
    } else {
      layout = R.layout.scene_enter_duration_space
      transitionRes = R.transition.transition_enter_duration_space_scene
    }
    val sceneRoot = view?.findViewById<ViewGroup>(R.id.sceneRoot)!!
    val newScene = Scene.getSceneForLayout(sceneRoot, layout, activity!!)

    // state.rate must be set. Rates with a free choice go through the picker, whose onConfirmed
    // runs the transition. Shortcuts-only rates run it at once, with no picker.
    if (!state.rate!!.isShortcutsOnly) {
      showRatePicker(newScene, state, transitionRes)
    } else {
      runRateTransition(newScene, state, null, transitionRes)
    }
  }

  /**
   * Any exception from the rate conversion or setRateState is logged with the zone number and
   * shown as the rates error banner.
   */
  private fun applyRate(state: ZoneSelectViewModel.ViewState, picker: RatePickerView) {
    try {
      picker.setRateState(RateState(state.rate!!.toRatePickerRate(), null))
    } catch (e: Exception) {
      Timber.e(e, "Unable to parse rate for zone %s",
          viewModel.viewStateLiveData.value!!.selectedZone?.number)
      showNotification(R.string.error_rates)
    }
  }

  /**
   * For shortcuts-only rates, the first shortcut's duration becomes the default and the park
   * button fades in if hidden. Otherwise, an existing quote sets the picker to its length in
   * minutes and returns. Without a quote or picker, the picker is only marked loaded.
   */
  private fun applyRateDefaults() {
    val state =
      viewModel.viewStateLiveData.value
    val rate = state!!.rate
    if (rate != null) {
      if (rate.isShortcutsOnly) {
        val shortcut = rate.shortcuts?.getOrNull(0)
        if (shortcut != null) {
          view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.setDuration(shortcut.duration)
          setDuration(shortcut.duration)
        }

        view?.findViewById<LoadingButton>(R.id.parkButton)?.apply {
          // The fade starts only from alpha exactly 0. alphaBy(1.0f) then ends at 1, and a button
          // that is already visible is not animated.
          if (this.alpha == 0.0f) {
            animate().setDuration(1000).alphaBy(1.0f)
                .setInterpolator(FastOutSlowInInterpolator())
                ?.start()
          }
        }
      } else {
        val quote = viewModel.viewStateLiveData.value?.quote
        if (quote != null) {
          // Minutes between quote start and end. Example: 10:00 to 11:30 is 5400 s, and 5400 / 60
          // = 90. Integer division drops leftover seconds.
          val duration =
            (quote.endTime.toEpochSecond() - quote.startTime.toEpochSecond()) / 60
          val ratePickerView =
            view?.findViewById<FrameLayout>(R.id.ratePicker)?.children?.firstOrNull() as? RatePickerView?
          if (ratePickerView != null) {
            ratePickerView.setDuration(duration)
            return
          }
        }
        view?.findViewById<FrameLayout>(R.id.ratePicker)?.children?.firstOrNull()?.let {
          (it as? RatePickerView?)?.setLoaded(true)
        }
      }
    }
  }

  /**
   * Invalid rates are logged and shown as the rates error banner, and both pickers keep their
   * visibility. Shortcuts-only shows the pills and selects the first one. A mixed rate with
   * shortcuts shows both. No shortcuts and not shortcuts-only shows only the rate picker.
   */
  private fun updateRatePicker(rate: Rate) {
    rate.apply {
      if (!hasValidRates) {
        val zone = viewModel.viewStateLiveData.value!!.selectedZone
        Timber.e(Throwable("Rate for zone: ${zone?.number} is not valid"))
        showNotification(R.string.error_rates)
        return@apply
      }
      val shortcutPicker = view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)
      if (!isShortcutsOnly && !hasShortcuts) {
        shortcutPicker?.isVisible = false
      } else {
        shortcutPicker?.setItems(shortcuts)
        shortcutPicker?.isVisible = true
        // For mixed rates, this hide is undone a few lines below when isShortcutsOnly is false, so
        // the rate picker ends up visible.
        view?.findViewById<FrameLayout>(R.id.ratePicker)?.isVisible = false
      }
      if (!isShortcutsOnly) {
        view?.findViewById<FrameLayout>(R.id.ratePicker)?.isVisible = true
      } else {
        shortcutPicker?.selectItem(0)
      }
    }
  }

  /**
   * Fades in each duration label, the park button and the picker frame over 1000 ms, but only
   * those whose alpha is exactly 0.
   */
  private fun showDurationViews() {
    view?.findViewById<TextView>(R.id.durationTextFor)?.let {
      if (it.alpha == 0.0f) {
        it.animate().setDuration(1000).alphaBy(1.0f)
            .setInterpolator(FastOutSlowInInterpolator())
            ?.start()
      }
    }
    view?.findViewById<TextView>(R.id.durationTextUntil)?.let {
      if (it.alpha == 0.0f) {
        it.animate().setDuration(1000).alphaBy(1.0f)
            .setInterpolator(FastOutSlowInInterpolator())
            ?.start()
      }
    }
    view?.findViewById<LoadingButton>(R.id.parkButton)?.let {
      if (it.alpha == 0.0f) {
        it.animate().setDuration(1000).alphaBy(1.0f)
            .setInterpolator(FastOutSlowInInterpolator())
            ?.start()
      }
    }
    view?.findViewById<FrameLayout>(R.id.ratePicker)?.let {
      if (it.alpha == 0.0f) {
        it.animate().setDuration(1000).alphaBy(1.0f)
            .setInterpolator(FastOutSlowInInterpolator())
            ?.start()
      }
    }
  }

  /**
   * Updates the visibility of [R.id.durationEntryDetailContainer],
   * [R.id.durationEntryRefreshContainer] and [R.id.durationEntryDetailProgressBar].
   */
  private fun setDurationVisibility(detailVisibility: Int, refreshVisibility: Int,
    progressVisibility: Int) {
    // (INVISIBLE, VISIBLE, GONE) shows the refresh state, and (INVISIBLE, INVISIBLE, VISIBLE)
    // shows the loading state.
    view?.findViewById<ConstraintLayout>(R.id.durationEntryDetailContainer)?.visibility = detailVisibility
    view?.findViewById<ConstraintLayout>(R.id.durationEntryRefreshContainer)?.visibility = refreshVisibility
    view?.findViewById<ProgressBar>(R.id.durationEntryDetailProgressBar)?.visibility = progressVisibility
  }

  /**
   * Undoes the disabled, unclickable start state given to the multi-zone confirm button.
   */
  private fun enableButton(button: Button) {
    button.isEnabled = true
    button.isClickable = true
  }

  /**
   * Puts the park button into loading and requests a quote for the stored duration; duration must
   * already be set.
   */
  fun startParkLoading() {
    view?.findViewById<LoadingButton>(R.id.parkButton)?.setLoading(true)

    viewModel.fetchQuote(duration!!)
  }

  /**
   * Matches the description against each QuoteService error type and shows that type's message. An
   * unknown description shows nothing.
   */
  private fun showQuoteError(quoteErrorType: String) {
    when (quoteErrorType) {
      QuoteService.QuoteErrorType.INVALID_SESSION.errorType -> showNotification(QuoteService.QuoteErrorType.INVALID_SESSION.errorString)
      QuoteService.QuoteErrorType.INVALID_VEHICLE.errorType -> showNotification(QuoteService.QuoteErrorType.INVALID_VEHICLE.errorString)
      QuoteService.QuoteErrorType.BAD_REQUEST.errorType -> showNotification(QuoteService.QuoteErrorType.BAD_REQUEST.errorString)
      QuoteService.QuoteErrorType.ZONE_CLOSED.errorType -> showNotification(QuoteService.QuoteErrorType.ZONE_CLOSED.errorString)
      QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorType -> showNotification(QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorString)
      QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType -> showNotification(QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString)
      QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorType -> showNotification(QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorString)
      QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorType -> showNotification(QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorString)
      QuoteService.QuoteErrorType.NOT_FOUND.errorType -> showNotification(QuoteService.QuoteErrorType.NOT_FOUND.errorString)
      QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorType -> showNotification(QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorString)
      QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType -> showNotification(QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString)
      QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorType -> showNotification(QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorString)
      QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorType -> showNotification(QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorString)
    }
  }

  /**
   * Only a result with a non-null lastLocation is forwarded. onDestroy removes this callback from
   * the fused provider.
   */
  private var locationCallback = object : LocationCallback() {
    override fun onLocationResult(result: LocationResult?) {
      if (result?.lastLocation != null) {
        onLocationFound(result.lastLocation)
      }
    }
  }

  /**
   * Marks location as enabled in the zone picker before the location is passed to the view model.
   */
  private fun onLocationFound(location: Location) {
    view?.findViewById<ZonePicker>(ViewIds.zonePicker)?.setLocationEnabled(true)
    viewModel.onLocationUpdated(location)
  }

  private fun requestLocation() {
    val locationProvider = LocationServices.getFusedLocationProviderClient(activity as Activity)
    requestLastLocation(locationProvider)
  }

  /**
   * Without fine location permission, null is reported to the view model and no permission request
   * is made. With permission, a cached location is used directly; if there is none, updates start.
   * A null looper makes the callback run on the calling thread's looper.
   */
  private fun requestLastLocation(locationProvider: FusedLocationProviderClient) {
    activity?.let { activity ->
      if (ContextCompat.checkSelfPermission(activity,
              Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        locationProvider.lastLocation.addOnSuccessListener { location ->
          if (location != null) {
            onLocationFound(location)
          } else {
            // No cached location, ask for fresh updates
            val request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(updateIntervalMs)
                .setFastestInterval(refreshDelayMs)
            locationProvider.requestLocationUpdates(request, locationCallback, null)
          }
        }
      } else {
        viewModel.onLocationUpdated(null)
      }
    }
  }

  private fun setupNumberPad(numberPad: NumberPad?, listener: NumberPadController.Listener?) {
    // Nothing is set up when the scene has no number pad. The controller object is not kept here.
    if (numberPad != null) {
      EntryNumberPadController(numberPad, listener, true)
    }
  }

  /**
   * Mirrors the number pad input into the entry text and filters the current [EntryPicker].
   */
  private inner class EntryNumberPadController(
    numberPad: NumberPad,
    listener: NumberPadController.Listener?,
    enabled: Boolean
  ) : NumberPadController(numberPad, listener, enabled) {

    /**
     * Appends the digit, filters the current picker by the full text, mirrors the text into the
     * zone picker and clears any error look.
     */
    override fun onNumberClicked(number: Int) {
      entryText?.append(number.toString())

      entryPicker?.applyFilter(entryText?.text.toString())

      this@CreateSessionController.view?.findViewById<ZonePicker>(ViewIds.zonePicker)
          ?.setZoneEntryText(entryText?.text?.toString())

      onEntryReset()
    }

    /**
     * Removes the last character; deleting from empty text leaves it empty. The picker filter,
     * zone picker text and error look then follow as in onNumberClicked.
     */
    override fun onDeleteClicked() {
      var text = entryText?.text.toString()
      if (text.isNotEmpty()) {
        text = text.substring(0, text.length - 1)
      }

      entryText?.text = text

      entryPicker?.applyFilter(text)

      this@CreateSessionController.view?.findViewById<ZonePicker>(ViewIds.zonePicker)
          ?.setZoneEntryText(text)

      onEntryReset()
    }
  }

  // The members under the names the screen state observer and the listeners call them

  val paymentViewModel get() = confirmPaymentSharedViewModel

  fun displayNotifications(notifications: List<Notification>,
    style: NotificationStyle = NotificationStyle.DEFAULT, coalesce: Boolean = false) =
    showNotifications(notifications, style, coalesce)

  fun runRateTransitionFor(scene: Scene, state: ZoneSelectViewModel.ViewState,
    picker: RatePickerView?, transitionRes: Int) = runRateTransition(scene, state, picker, transitionRes)

  fun onLocationReceived(location: Location) = onLocationFound(location)

  fun getUpdateIntervalMs() = updateIntervalMs

  fun getRefreshDelayMs() = refreshDelayMs

  /**
   * Same instance that onDestroy removes, so updates requested with it are stopped when the
   * controller is destroyed.
   */
  fun getLocationCallback(): LocationCallback = locationCallback

  companion object {
    /**
     * A null zoneId leaves the key out. getLong then reads 0, and with no saved zone,
     * onFetchStateChanged takes the location and nearby zones path.
     */
    fun create(showMenu: Boolean, zoneId: Long?): CreateSessionController {
      return CreateSessionController(Bundle().apply {
        putBoolean("showMenu", showMenu)
        if (zoneId != null) {
          putLong("zoneId", zoneId)
        }
      })
    }
  }

  /**
   * Picks the banner look in showNotifications. ERROR uses the error tint with a warning icon,
   * WARNING the warn tint with a warning icon, and DEFAULT the success tint with an info icon.
   */
  enum class NotificationStyle {
    DEFAULT,
    WARNING,
    ERROR
  }
}
