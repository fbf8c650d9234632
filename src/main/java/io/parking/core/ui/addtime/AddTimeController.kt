/*
 * Lets a user add time to an existing parking session, fetch a quote for it, and open payment
 * confirmation. The session id in the arguments goes to RateViewModel, and SessionObserver then
 * either closes the screen when extensions are disabled or loads the rate and starts watching
 * duration and fee. A successful rate goes to applyRate, which sets up either the scrolling rate
 * picker or shortcut-only mode. Picker and shortcut listeners write minutes and fee into the view
 * model, whose LiveData update the labels. Confirm watches quoteResult; a quote opens payment
 * confirmation, and the shared PaymentResultViewModel result then closes or reloads this screen.
 */
package io.parking.core.ui.addtime

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.lifecycle.Observer
import com.bluelinelabs.conductor.Controller
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.Rate
import io.parking.core.data.session.Session
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.addDisposable
import io.parking.core.ui.throttledClicks
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.format.formatCurrency
import io.parking.core.ui.format.formatDuration
import io.parking.core.ui.format.formatEndTime
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.payments.PaymentResultViewModel
import io.parking.core.ui.rate.toRatePickerShortcut
import io.parking.core.ui.rate.toRatePickerRate
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.notification.MessageBanner
import io.parking.core.ui.widgets.base.CardPicker
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker
import io.passportlabs.ui.ratepicker.Increment
import io.passportlabs.ui.ratepicker.LogLevel
import io.passportlabs.ui.ratepicker.RatePickerRate
import io.passportlabs.ui.ratepicker.RatePickerView
import io.passportlabs.ui.ratepicker.RateState
import java.util.Locale
import javax.inject.Inject
import org.threeten.bp.Duration

/**
 * Build this through newInstance so the bundle holds the session id and a targetController is set;
 * the target is dismissed when the session cannot be extended or the zone is closed.
 */
class AddTimeController(args: Bundle) :
    BaseController(args)  {

    @Inject lateinit var mainNavigationEventHandler: AppNavigator
    @Inject lateinit var viewModel: RateViewModel
    @Inject lateinit var confirmPaymentSharedViewModel: PaymentResultViewModel


    override val screenName = "add_time"

    /**
     * Pausing the activity removes this controller from the router, so the screen does not survive
     * backgrounding and must be opened again with a new instance.
     */
    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)
        removeFromRouter()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_add_time, container, false)
    }



    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        ConductorInjection.inject(this)
        viewModel.setSessionId(args.getLong(BUNDLE_ARG_SESSION_ID))
    }

    /**
     * Duration is in minutes, compared against one day (1440). For example, 90 is formatted as a
     * duration, while 1440 or more shows the "park until" text with an empty argument, trimmed.
     * The end-time label stays null until a rate is loaded, because formatEndTime needs its
     * creation time and timezone.
     */
    private val durationObserver = Observer<Long> { duration ->
        if(duration != null) {
            view?.findViewById<TextView>(R.id.durationTextFor)?.let {
                it.text = if(duration >= Duration.ofDays(1).toMinutes()) {
                    activity?.getString(R.string.park_until, "")?.trim()
                } else {
                    formatDuration(activity!!, duration)
                }
            }
            view?.findViewById<TextView>(R.id.durationTextUntil)?.let {
                it.text = viewModel.rate.value?.data?.let { rate ->
                    formatEndTime(activity!!, Locale.getDefault(), duration, rate.createdAt, rate.timezone)
                }
            }
            view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.setDuration(duration)
        }
    }

    /**
     * A null fee clears the label. A fee that arrives before the rate's currency is known also
     * leaves the text null. The label is made visible in every case.
     */
    private val feeObserver = Observer<Float> { fee ->
        view?.findViewById<TextView>(R.id.feeText)?.let { tv ->
            tv.text = if(fee == null) {
                null
            } else {
                viewModel.rate.value?.data?.currency?.let {
                    formatCurrency(fee, it, activity!!)
                }
            }
        }
        view?.findViewById<TextView>(R.id.feeText)?.visibility = View.VISIBLE
    }

    /**
     * Only SUCCESS with non-null data applies the rate, and the resource is passed back to the
     * view model before applyRate runs. ERROR fades the overlay out, hides the main views and
     * shows the refresh container. LOADING is ignored.
     */
    private val rateObserver = Observer<Resource<Rate>> {
        when(it.status){
            Status.SUCCESS -> {
                it.data?.let { rate ->
                    viewModel.setRate(it)
                    applyRate(rate)
                }
            }
            Status.ERROR -> {
                setViewsVisibility(false, View.INVISIBLE, View.VISIBLE)
                setupRefreshButton()
            }
            else -> {}
        }
    }

    /**
     * Refresh returns to the loading layout (overlay on, refresh hidden) and loads the rate again
     * through the same rateObserver, so a retry ends in applyRate or back in the error layout.
     */
    private fun setupRefreshButton() {
        view?.findViewById<AlphaButton>(R.id.durationEntryRefreshButton)?.setOnClickListener {
            setViewsVisibility(true, View.INVISIBLE, View.GONE)
            viewModel.loadRateForSession(args.getLong(BUNDLE_ARG_SESSION_ID)).reObserve(this, rateObserver)
        }
    }

    /**
     * Three layouts use this. Loading is (true, INVISIBLE, GONE), ready is (false, VISIBLE, GONE)
     * and error is (false, INVISIBLE, VISIBLE). INVISIBLE keeps the views' layout space while they
     * are hidden.
     */
    private fun setViewsVisibility(shouldShowOverlay: Boolean, viewVisibility: Int, refreshVisibility: Int) {
        animateLoadingOverlay(if (shouldShowOverlay) 1f else 0f)
        view?.findViewById<LinearLayout>(R.id.titlebar)?.visibility = viewVisibility
        view?.findViewById<LinearLayout>(R.id.buttonsContainer)?.visibility = viewVisibility
        view?.findViewById<ConstraintLayout>(R.id.durationEntryDetailContainer)?.visibility = viewVisibility
        view?.findViewById<ConstraintLayout>(R.id.durationEntryRefreshContainer)?.visibility = refreshVisibility
    }

    /**
     * Only alpha is animated, over 250 ms. The overlay's visibility is never changed, so it stays
     * in the layout at alpha 0.
     */
    private fun animateLoadingOverlay(to: Float) {
        view?.findViewById<View>(R.id.loadingOverlay)?.animate()?.alpha(to)?.setInterpolator(AccelerateDecelerateInterpolator())?.setDuration(250L)?.start()
    }

    /**
     * Used for session emissions after the first usable session. Each emission runs
     * setupRatePicker again, which re-sets the listeners and subscribes to the cancel and confirm
     * clicks again.
     */
    private inner class SessionChangeObserver(val view: View): Observer<Session> {
        override fun onChanged(session: Session?) {
            setupRatePicker(view)
        }
    }

    /**
     * A null session is ignored. When extensions are disabled, the target is dismissed only if it
     * implements Dismissible, and this screen always removes itself.
     */
    private inner class SessionObserver(val view: View): Observer<Session> {
        override fun onChanged(session: Session?) {
            if(session != null && !session.zone.settings.extensionsEnabled) {
                (targetController as? Dismissible)?.dismiss()
                removeFromRouter()
            } else if(session != null){
                viewModel.loadRateForSession(args.getLong(BUNDLE_ARG_SESSION_ID)).reObserve(this@AddTimeController, rateObserver)
                viewModel.duration.reObserve(this@AddTimeController, durationObserver)
                viewModel.parkingFee.reObserve(this@AddTimeController, feeObserver)
                // Observed here rather than in onViewBound, so listeners are wired only after a
                // session exists that allows extensions; later emissions go there, not here.
                viewModel.session.removeObserver(this)
                viewModel.session.reObserve(this@AddTimeController, SessionChangeObserver(view))
            }
        }
    }

    /**
     * For a non-null result on this screen, reset() runs after handling whatever the result was.
     * SUCCESS closes the screen. QUOTE_EXPIRED gives the view model the stored quote and reloads
     * the rate behind the loading overlay.
     */
    private val statusObserver = Observer<PaymentResultViewModel.Result> {
        // we only want to listen for changes when we on this screen
        it?.let {
            if(confirmPaymentSharedViewModel.screen != PaymentResultViewModel.Screen.ADD_TIME_SCREEN) {
                return@Observer
            }
            when(it) {
                PaymentResultViewModel.Result.SUCCESS -> removeFromRouter()
                PaymentResultViewModel.Result.QUOTE_EXPIRED -> {
                    viewModel.onQuoteReceived(confirmPaymentSharedViewModel.getQuote())
                    setViewsVisibility(true, View.INVISIBLE, View.GONE)
                    viewModel.loadRateForSession(args.getLong(BUNDLE_ARG_SESSION_ID)).reObserve(this, rateObserver)
                }
                else -> {
                    // nothing to do for other results
                }
            }

            confirmPaymentSharedViewModel.reset()
        }
    }

    /**
     * The picker is the first child of the ratePicker frame, added in onViewBound. If that child
     * is not a RatePickerView, no picker listener is set.
     */
    private fun setupRatePicker(view: View) {
        val ratePicker = view.findViewById<FrameLayout>(R.id.ratePicker)?.children?.firstOrNull()

        (ratePicker as? RatePickerView)?.setListener(object:
            RatePickerView.RatePickerListener {
            override fun onIncrementStarted(minValue: Increment) {
                println("We hit our min: $minValue")
            }

            override fun onShortcutSelected(shortcut: RatePickerRate.Shortcut) {
                println("We hit a shortcut: $shortcut")
            }

            override fun onIncrementEnded(maxValue: Increment) {
                // If resources is null, the banner is created with empty text.
                showNotifications(MessageBanner.create(resources?.getString(R.string.max_duration_reached) ?: ""))
            }

            // Each step writes minutes and fee into the view model, which sends them back to
            // durationObserver and feeObserver to update the labels.
            override fun onIncrementChanged(increment: Increment) {
                viewModel.setDuration(increment.minutes)
                viewModel.setParkingFee(increment.parkingFee)
                analytics.logEvent("extend_session_picker_change")
            }

        })

        view.findViewById<ShortcutPicker>(R.id.shortcutPicker).setListener(object:
            CardPicker.PickerListener<Rate.Shortcut> {
            override fun onEnd() {}

            // The rate picker is moved to match the shortcut only when isShortcutsOnly is false. A
            // null rate or null flag fails the `== false` check, so only the selection is updated.
            override fun onItemClicked(item: Rate.Shortcut) {
                viewModel.selectShortcut(item)
                analytics.logEvent("extend_session_shortcut_pill", bundleOf(
                    "shortcut_description" to item.description,
                    "shortcut_label" to item.label,
                    "shortcut_name" to item.name,
                    "shortcut_duration" to item.duration))

                viewModel.rate.value?.let {
                    if(it.data?.isShortcutsOnly == false){
                        val ratePicker = view.findViewById<FrameLayout>(R.id.ratePicker)?.children?.firstOrNull()
                        (ratePicker as? RatePickerView)?.setRateFromShortcut(item.toRatePickerShortcut())
                    }
                }
            }
        })

        // Subscriptions go into disposables, so they end together with that container.
        addDisposable(disposables, view.findViewById<Button>(R.id.buttonCancel).throttledClicks().subscribe {
            removeFromRouter()
        })

        addDisposable(disposables, view.findViewById<Button>(R.id.buttonConfirm).throttledClicks().subscribe {

            analytics.logEvent("extend_session_pay")

            // A new observer is created on every confirm click. LOADING swaps the button for the
            // progress bar, and SUCCESS and ERROR swap them back.
            val quoteResultObserver: Observer<Resource<Quote>> = Observer {
                when(it?.status) {
                    Status.SUCCESS -> {
                        it.data?.let {quote ->
                            analytics.logEvent("extend_session_confirm")

                            // The screen tag is set before statusObserver subscribes, so its
                            // ADD_TIME_SCREEN guard accepts the coming result.
                            confirmPaymentSharedViewModel.screen = PaymentResultViewModel.Screen.ADD_TIME_SCREEN

                            confirmPaymentSharedViewModel.result.reObserve(this, statusObserver)

                            // Location fallbacks are empty strings. The space number is preferred,
                            // and the license plate is used only when there is no space number.
                            mainNavigationEventHandler.openConfirmPayment(
                                router,
                                quote.id,
                                viewModel.sessionId.value,
                                zoneName = viewModel.session.value?.zone?.name?:"",
                                zoneNumber = viewModel.session.value?.zone?.number?:"",
                                spaceOrLpn = viewModel.session.value?.space?.number ?: viewModel.session.value?.vehicle?.licensePlateNumber ?: "")
                        }

                        // Runs for SUCCESS even when data is null, so the confirm button always
                        // comes back.
                        view.findViewById<ProgressBar>(R.id.addTimeProgressBar).visibility = View.INVISIBLE
                        view.findViewById<Button>(R.id.buttonConfirm).visibility = View.VISIBLE
                    }
                    Status.LOADING -> {
                        view.findViewById<Button>(R.id.buttonConfirm).visibility = View.INVISIBLE
                        view.findViewById<ProgressBar>(R.id.addTimeProgressBar).visibility = View.VISIBLE
                    }
                    Status.ERROR -> {
                        view.findViewById<ProgressBar>(R.id.addTimeProgressBar).visibility = View.INVISIBLE
                        view.findViewById<Button>(R.id.buttonConfirm).visibility = View.VISIBLE
                        analytics.logEvent("extend_session_pay_error")
                        // The error message is used as the error type key. A null message shows
                        // nothing.
                        val errorType =  it.message
                        errorType?.let { type ->
                            handleQuoteError(type)
                        }
                    }
                    else -> {}
                }
            }

            viewModel.quoteResult.observe(this, quoteResultObserver)

        })
    }

    /**
     * Compares the string with each of the 13 QuoteErrorType errorType values and shows that
     * entry's errorString. A string that matches none of them shows no notification.
     */
    private fun handleQuoteError(errorType: String) {
        when(errorType) {
            QuoteService.QuoteErrorType.INVALID_SESSION.errorType -> {
                showNotification(QuoteService.QuoteErrorType.INVALID_SESSION.errorString)
            }
            QuoteService.QuoteErrorType.INVALID_VEHICLE.errorType -> {
                showNotification(QuoteService.QuoteErrorType.INVALID_VEHICLE.errorString)
            }
            QuoteService.QuoteErrorType.BAD_REQUEST.errorType -> {
                showNotification(QuoteService.QuoteErrorType.BAD_REQUEST.errorString)
            }
            QuoteService.QuoteErrorType.ZONE_CLOSED.errorType -> {
                showNotification(QuoteService.QuoteErrorType.ZONE_CLOSED.errorString)
            }
            QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorType -> {
                showNotification(QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorString)
            }
            QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType -> {
                showNotification(QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString)
            }
            QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorType -> {
                showNotification(QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorString)
            }
            QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorType -> {
                showNotification(QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorString)
            }
            QuoteService.QuoteErrorType.NOT_FOUND.errorType -> {
                showNotification(QuoteService.QuoteErrorType.NOT_FOUND.errorString)
            }
            QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorType -> {
                showNotification(QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorString)
            }
            QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType -> {
                showNotification(QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString)
            }
            QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorType -> {
                showNotification(QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorString)
            }
            QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorType -> {
                showNotification(QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorString)
            }
        }
    }

    /**
     * Removes any click listener set on frameMain.
     */
    private fun clearFrameClick(view: View) {
        view.findViewById<FrameLayout>(R.id.frameMain).setOnClickListener(null)
    }

    /**
     * Shortcuts are set before the open check, so a closed zone still fills the picker and then
     * dismisses the target and removes this screen.
     */
    private fun applyRate(rate: Rate){

        view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.setItems(rate.shortcuts)

        if(!rate.isOpen){
            (targetController as? Dismissible)?.dismiss()
            removeFromRouter()
            return
        }

        if(!rate.isShortcutsOnly){
            // Any exception while converting or applying the rate shows the rates error and closes
            // the screen.
            try {
                view?.findViewById<FrameLayout>(R.id.ratePicker)?.children?.firstOrNull()?.let {
                    (it as? RatePickerView)?.setRateState(RateState(rate.toRatePickerRate(), null))
                }
                setViewsVisibility(false, View.VISIBLE, View.GONE)
                // This is reached only after the picker state is set without an exception.
                viewModel.onRateApplied()
                view?.findViewById<FrameLayout>(R.id.ratePicker)?.visibility = View.VISIBLE
                view?.findViewById<FrameLayout>(R.id.ratePicker)?.alpha = 1f
            } catch (e: Exception){
                showNotificationRes(R.string.error_rates)
                removeFromRouter()
            }
        } else{

            // Shortcut-only mode requires a non-null, non-empty shortcuts list. The first shortcut
            // is both clicked in the UI and selected in the view model, and this step is outside
            // the try.
            view?.findViewById<FrameLayout>(R.id.ratePicker)?.visibility = View.GONE
            view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.clickItemAt(0)
            viewModel.selectShortcut(rate.shortcuts!![0])
            setViewsVisibility(false, View.VISIBLE, View.GONE)
        }
    }

    /**
     * Runs on each view binding. A new RatePickerView with verbose logging is added as the frame's
     * child, which later lookups find through firstOrNull.
     */
    override fun onViewBound(view: View) {
        super.onViewBound(view)

        clearFrameClick(view)

        view.findViewById<LoadingButton>(R.id.parkButton)?.visibility = View.GONE
        ((view.findViewById<FrameLayout>(R.id.ratePicker)).addView(RatePickerView(view.context).apply {
            setLogLevel(LogLevel.VERBOSE)
        }))

        // Session observation starts here, and SessionObserver is replaced once a session allows
        // extensions.
        viewModel.session.observe(this, SessionObserver(view))
    }

    /**
     * Implemented by the target controller so it can close itself when this screen ends because
     * the session cannot be extended or the zone is closed.
     */
    interface Dismissible {
        fun dismiss()
    }

    companion object {
        private const val BUNDLE_ARG_SESSION_ID = "sessionId"

        /**
         * The session id is stored under BUNDLE_ARG_SESSION_ID for onFirstViewCreated and refresh
         * to read, and the target is set on the new instance before it is returned.
         */
        fun <T : Controller> newInstance(sessionId: Long, targetController: T): AddTimeController {
            return AddTimeController(bundleOf(BUNDLE_ARG_SESSION_ID to sessionId)).apply {
                this.targetController = targetController
            }
        }
    }

}
