/*
 * Runs the screen for adding time to an existing parking session, from the session id in its
 * arguments through a rate choice to a payment hand-off. It first waits for the session to check
 * that the zone allows extensions. It then loads the rate and shows either a rate picker or
 * shortcuts only, and displays the chosen duration and fee from the view model. Confirm requests a
 * quote and starts ControllerActivity for payment. The result comes back through a payment view
 * model whose screen field also keeps onPause from removing the fragment. Removal always goes
 * through the fragment manager by the tag "ADD_TIME_FRAGMENT".
 */
package io.parking.core.ui.addtime

import android.content.Context
import android.content.Intent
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
import com.passportparking.mobile.buffaloroam.R
import dagger.android.support.AndroidSupportInjection
import io.parking.core.ViewIds
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.Rate
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerInstanceKey
import io.parking.core.ui.addDisposable
import io.parking.core.ui.base.BaseFragment
import io.parking.core.ui.format.formatCurrency
import io.parking.core.ui.format.formatDuration
import io.parking.core.ui.format.formatEndTime
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.payments.PaymentResultViewModel
import io.parking.core.ui.rate.toRatePickerRate
import io.parking.core.ui.rate.toRatePickerShortcut
import io.parking.core.ui.throttledClicks
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.base.CardPicker
import io.parking.core.ui.widgets.notification.MessageBanner
import io.parking.core.ui.widgets.notification.NotificationQueue
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker
import io.passportlabs.ui.ratepicker.Increment
import io.passportlabs.ui.ratepicker.LogLevel
import io.passportlabs.ui.ratepicker.RatePickerRate
import io.passportlabs.ui.ratepicker.RatePickerView
import io.passportlabs.ui.ratepicker.RateState
import org.threeten.bp.Duration
import java.util.Locale
import javax.inject.Inject

/**
 * Class that handles the UI for extending a Session
 * */

class AddTimeFragment : BaseFragment() {

    /**
     * viewModel holds the session id, session, rate, duration, fee and quote that every observer
     * below reads or writes.
     */
    @Inject
    lateinit var viewModel: RateViewModel
    @Inject
    lateinit var appNavigator: AppNavigator
    /**
     * This is the payment result channel for this screen; its screen field tells whether a running
     * payment belongs to this screen, and both onPause and confirmPaymentStatusObserver check it.
     */
    @Inject
    lateinit var confirmPaymentSharedViewModel: PaymentResultViewModel

    companion object {
        /**
         * The id is stored under "KEY_SESSION_ID", which onCreate, ZoneSessionObserver, the
         * quote-expired path and the refresh button all read back; Bundle.getLong gives 0 when the
         * key is absent.
         */
        fun newInstance(sessionId: Long): AddTimeFragment {
            val fragment = AddTimeFragment()
            val args = Bundle()
            args.putLong("KEY_SESSION_ID", sessionId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach so the lateinit fields are set before onCreate uses
        // viewModel; touching them earlier throws UninitializedPropertyAccessException.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override val screenName: String = "add_time"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments the view model is never given a session id, and the rest of the flow
        // waits on a session.
        arguments?.let {
            val sessionId = it.getLong("KEY_SESSION_ID")
            viewModel.setSessionId(sessionId)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.view_add_time, container, false)
    }

    // Removes any click listener from the main frame
    private fun clearFrameClickListener(view: View) {
        // findViewById here is not null-checked, so a layout without frameMain throws instead of
        // skipping.
        view.findViewById<FrameLayout>(ViewIds.frameMain).setOnClickListener(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        clearFrameClickListener(view)
        view.findViewById<LoadingButton>(R.id.parkButton)?.visibility = View.GONE

        // Setup rate picker
        view.findViewById<FrameLayout>(ViewIds.ratePicker).addView(RatePickerView(view.context).apply {
            setLogLevel(LogLevel.VERBOSE)
        })

        // View model setup
        val zoneSessionObserver = ZoneSessionObserver(this, view)
        // Only the session observer starts here; it registers the rate, duration and fee observers
        // once a session arrives.
        viewModel.session.observe(this, zoneSessionObserver)

    }

    /**
     * On success with data, the whole resource is stored back in the view model before the rate is
     * applied; success with null data does nothing. On error, the content is hidden, the refresh
     * container shown and its button bound. Loading needs no handling because callers show the
     * overlay before they load.
     */
    private val rateObserver = object : Observer<Resource<Rate>> {
        override fun onChanged(result: Resource<Rate>) {
            when (result.status) {
                Status.SUCCESS -> {
                    result.data?.let {
                        viewModel.setRate(result)
                        applyRate(it)
                    }
                }
                Status.ERROR -> {
                    setLayoutVisibility(false, View.INVISIBLE, View.VISIBLE)
                    bindRefreshButton()
                }
                else -> {
                    // No-op
                }
            }
        }
    }

    /**
     * The value is in minutes: 1440, one day, or more shows the park_until text with an empty
     * argument, trimmed, while 90 goes to formatDuration. The end time needs the loaded rate's
     * createdAt and timezone, so it stays null until the rate arrives.
     */
    private val durationObserver = Observer<Long> { value ->
        val duration = value ?: return@Observer
        view?.findViewById<TextView>(R.id.durationTextFor)?.text = when (duration >= Duration.ofDays(1).toMinutes()) {
            true -> activity?.getString(R.string.park_until, "")?.trim()
            false -> (activity as Context).formatDuration(duration)
        }
        view?.findViewById<TextView>(R.id.durationTextUntil)?.text = viewModel.rate.value?.data?.let {
            (activity as Context).formatEndTime(Locale.getDefault(), duration, it.createdAt, it.timezone)
        }
        // Passing the duration to the shortcut picker keeps its selection in step with the rate
        // picker.
        view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.setDuration(duration)
    }

    /**
     * The fee is formatted in the loaded rate's currency, so it is null when either the value or
     * the rate is missing; the fee view is made visible in every case.
     */
    private val feeObserver = Observer<Float> { value ->
        view?.findViewById<TextView>(R.id.feeText)?.text = if (value != null) {
            viewModel.rate.value?.data?.currency?.let { currency ->
                formatCurrency(value, currency, activity as Context)
            }
        } else null
        view?.findViewById<TextView>(R.id.feeText)?.visibility = View.VISIBLE
    }

    /**
     * Results for other screens are ignored. SUCCESS removes the fragment. QUOTE_EXPIRED hands the
     * shared model's quote to the view model, shows the loading overlay and reloads the rate for
     * the session.
     */
    private val confirmPaymentStatusObserver = object : Observer<PaymentResultViewModel.Result> {
        override fun onChanged(paymentResult: PaymentResultViewModel.Result?) {
            paymentResult?.let {
                // Returning here skips reset(), so a result that belongs to another screen stays
                // in the shared model.
                if (confirmPaymentSharedViewModel.screen != PaymentResultViewModel.Screen.ADD_TIME_SCREEN) {
                    return
                }

                when (it) {
                    PaymentResultViewModel.Result.SUCCESS -> {
                        removeAddTimeFragment()
                    }
                    PaymentResultViewModel.Result.QUOTE_EXPIRED -> {
                        viewModel.onQuoteReceived(confirmPaymentSharedViewModel.quote)
                        setLayoutVisibility(true, View.INVISIBLE, View.GONE)
                        arguments?.let {
                            val sessionId = it.getLong("KEY_SESSION_ID")
                            val liveData = viewModel.loadRateForSession(sessionId)
                            liveData.reObserve(this@AddTimeFragment, rateObserver)
                        }
                    }
                    else -> {
                        // No-op
                    }
                }
                // reset() runs after every result for this screen, including those that fall into
                // the else branch.
                confirmPaymentSharedViewModel.reset()
            }
        }
    }

    /**
     * This observer decides from the first non-null session whether to stay. If extensions are
     * disabled it shows a banner and removes the fragment; otherwise it starts the data observers.
     */
    private class ZoneSessionObserver(
            private val fragment: AddTimeFragment,
            private val view: View) : Observer<Session> {
        override fun onChanged(session: Session?) {
            session?.let {
                // Check if the extensions are enabled, if not then remove this fragment
                if (!it.zone.settings.extensionsEnabled) {
                    fragment.showExtensionFailure()
                    fragment.removeAddTimeFragment()
                } else {
                    fragment.arguments?.let {
                        val sessionId = it.getLong("KEY_SESSION_ID")
                        val liveData = fragment.viewModel.loadRateForSession(sessionId)
                        liveData.reObserve(fragment, fragment.rateObserver)
                        fragment.viewModel.duration.reObserve(fragment, fragment.durationObserver)
                        fragment.viewModel.parkingFee.reObserve(fragment, fragment.feeObserver)
                        // The zone check runs once, for the first non-null session: this observer
                        // is swapped for SessionIdObserver. LiveData delivers the current value to
                        // the new observer, so setupRatePicker runs right away for that same
                        // session.
                        fragment.viewModel.session.removeObserver(this)
                        fragment.viewModel.session.reObserve(fragment, SessionIdObserver(this))
                    }
                }

            }
        }

        /**
         * Ignores the session value, even null, and re-runs setupRatePicker on each session
         * emission using the view captured by ZoneSessionObserver.
         */
        private class SessionIdObserver(private val zoneObserver: ZoneSessionObserver) : Observer<Session> {
            override fun onChanged(session: Session?) {
                zoneObserver.fragment.setupRatePicker(zoneObserver.view)
            }
        }
    }

    /**
     * Wires user input: the rate picker listener, the shortcut picker listener, and the cancel and
     * confirm buttons.
     */
    private fun setupRatePicker(view: View) {
        (view.findViewById<FrameLayout>(ViewIds.ratePicker)?.children?.firstOrNull() as? RatePickerView)?.let { picker ->
            picker.setListener(object : RatePickerView.RatePickerListener {
                override fun onDismissed() {
                }

                override fun onShortcutSelected(shortcut: RatePickerRate.Shortcut) {
                    println("We hit a shortcut: $shortcut")
                }

                override fun onIncrementStarted(increment: Increment) {
                    println("We hit our min: $increment")
                }

                override fun onIncrementChanged(increment: Increment) {
                    // Of the picker callbacks, only this one changes state; it pushes the
                    // increment's duration and fee into the view model that durationObserver and
                    // feeObserver display.
                    viewModel.setDuration(increment.duration)
                    viewModel.setParkingFee(increment.parkingFee)
                    analytics.logEvent("extend_session_picker_change")
                }

                override fun onIncrementEnded(increment: Increment) {
                    showNotifications(MessageBanner.createWarning(resources.getString(R.string.max_duration_reached) ?: ""))
                }
            })
        }
        view.findViewById<ShortcutPicker>(ViewIds.shortcutPicker).listener = object : CardPicker.PickerListener<Rate.Shortcut> {
            override fun onItemClicked(shortcut: Rate.Shortcut) {
                // The view model learns of the shortcut first. Only when the rate is not
                // shortcuts-only is the rate picker also moved to it, since in shortcuts-only mode
                // applyRate hides the picker.
                viewModel.selectShortcut(shortcut)
                analytics.logEvent("extend_session_shortcut_pill", bundleOf(
                        "shortcut_description" to shortcut.description,
                        "shortcut_label" to shortcut.label,
                        "shortcut_name" to shortcut.name,
                        "shortcut_duration" to shortcut.duration
                ))


                viewModel.rate.value?.data?.let {
                    if (!it.isShortcutsOnly) {
                        (view.findViewById<FrameLayout>(R.id.ratePicker)?.children?.firstOrNull() as? RatePickerView)?.setRateFromShortcut(shortcut.toRatePickerShortcut())
                    }
                }

            }

            override fun onEnd() {
            }
        }
        // Clicks are throttled, and each subscription goes into the fragment's disposables.
        disposables.addDisposable(view.findViewById<Button>(ViewIds.buttonCancel).throttledClicks().subscribe {
            removeAddTimeFragment()
        })

        disposables.addDisposable(view.findViewById<Button>(ViewIds.buttonConfirm).throttledClicks().subscribe {
            analytics.logEvent("extend_session_pay")
            // Each confirm click observes the quote with the fragment as owner. LOADING swaps the
            // confirm button for the progress bar, and SUCCESS or ERROR swap them back.
            viewModel.quote.observe(this, object : Observer<Resource<Quote>> {
                override fun onChanged(result: Resource<Quote>?) {
                    when (result?.status) {
                        Status.SUCCESS -> {
                            result.data?.let { quote ->
                                analytics.logEvent("extend_session_confirm")
                                // screen is set before the activity starts, so the onPause caused
                                // by ControllerActivity does not remove this fragment and the
                                // payment result reaches confirmPaymentStatusObserver.
                                confirmPaymentSharedViewModel.screen = PaymentResultViewModel.Screen.ADD_TIME_SCREEN
                                confirmPaymentSharedViewModel.result.reObserve(this@AddTimeFragment, confirmPaymentStatusObserver)
                                // Missing values fall back to 0L or "". SPACE_OR_LPN prefers the
                                // space number, then the licence plate, then "".
                                val args = bundleOf(
                                        "QUOTE_ID" to quote.id,
                                        "SESSION_ID" to (viewModel.sessionId.value ?: 0L),
                                        "ZONE_NUMBER" to (viewModel.session.value?.zone?.number ?: ""),
                                        "ZONE_NAME" to (viewModel.session.value?.zone?.name ?: ""),
                                        "SPACE_OR_LPN" to (viewModel.session.value?.space?.number ?: (viewModel.session.value?.vehicle?.licensePlateNumber ?: ""))
                                )
                                startActivity(Intent(activity, ControllerActivity::class.java)
                                        .putExtra("CONTROLLER_KEY", ControllerInstanceKey.ADD_TIME_CONTROLLER)
                                        .putExtra("ADD_TIME_BUNDLE_KEY", args))
                            }
                            // The button is restored even when a successful result carries no
                            // quote.
                            view.findViewById<ProgressBar>(ViewIds.addTimeProgressBar).visibility = View.INVISIBLE
                            view.findViewById<Button>(ViewIds.buttonConfirm).visibility = View.VISIBLE
                        }
                        Status.LOADING -> {
                            view.findViewById<Button>(ViewIds.buttonConfirm).visibility = View.INVISIBLE
                            view.findViewById<ProgressBar>(ViewIds.addTimeProgressBar).visibility = View.VISIBLE
                        }
                        Status.ERROR -> {
                            view.findViewById<ProgressBar>(ViewIds.addTimeProgressBar).visibility = View.INVISIBLE
                            view.findViewById<Button>(ViewIds.buttonConfirm).visibility = View.VISIBLE
                            analytics.logEvent("extend_session_pay_error")
                            // Only a non-null message reaches showQuoteError, and a message that
                            // matches no known error type shows nothing.
                            result.message?.let { message ->
                                showQuoteError(message)
                            }
                        }
                        else -> {
                        }
                    }
                }
            })
        })
    }

    /**
     * Compares the error code with each QuoteErrorType's errorType and shows that type's
     * errorString. The when has no else, so null or unknown codes show no notification.
     */
    private fun showQuoteError(errorType: String?) {
        when (errorType) {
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
     * Shows the banner on a new NotificationQueue for the host activity; when the fragment is
     * detached, nothing is shown.
     */
    private fun showExtensionFailure() {
        val banner = MessageBanner.create(resources.getString(R.string.extension_failure_message) ?: "")
        activity?.let {
            NotificationQueue(it).apply {
                enqueue(banner)
                show()
            }
        }
    }

    /**
     * Any pause of the host, such as another activity coming to the front, removes this fragment,
     * except while its payment runs: the result comes back to confirmPaymentStatusObserver.
     */
    override fun onPause() {
        super.onPause()
        if (confirmPaymentSharedViewModel.screen != PaymentResultViewModel.Screen.ADD_TIME_SCREEN) removeAddTimeFragment()
    }

    /**
     * Looks up the fragment by tag rather than using this, so it does nothing when detached or
     * when no fragment has that tag. commit() schedules the removal instead of running it at once.
     */
    private fun removeAddTimeFragment() {
        val fragmentManager = activity?.supportFragmentManager
        val fragmentToRemove = activity?.supportFragmentManager?.findFragmentByTag("ADD_TIME_FRAGMENT")
        if (fragmentManager != null && fragmentToRemove != null) {
            fragmentManager.beginTransaction().apply {
                remove(fragmentToRemove)
                commit()
            }
        }
    }


    /**
     * The shortcut items are set before any branch, even for a closed rate. A closed rate shows
     * the failure banner and removes the fragment. A rate with a picker feeds the picker. A
     * shortcuts-only rate hides the picker and selects the first shortcut.
     */
    private fun applyRate(rate: Rate) {
        val shortcuts = rate.shortcuts
        view?.findViewById<ShortcutPicker>(ViewIds.shortcutPicker)?.setItems(shortcuts)
        if (!rate.isOpen){
            showExtensionFailure()
            removeAddTimeFragment()
        } else if (!rate.isShortcutsOnly) {
            try {
                (view?.findViewById<FrameLayout>(ViewIds.ratePicker)?.children?.firstOrNull() as? RatePickerView)?.setRateState(RateState(rate.toRatePickerRate(), null))
                setLayoutVisibility(false, View.VISIBLE, View.GONE)
                viewModel.refresh()
                view?.findViewById<FrameLayout>(ViewIds.ratePicker)?.let {
                    it.visibility = View.VISIBLE
                }
                view?.findViewById<FrameLayout>(ViewIds.ratePicker)?.alpha = 1F
            } catch (exception: Exception) {
                showNotification(R.string.error_rates)
                removeAddTimeFragment()
            }
        } else {
            view?.findViewById<FrameLayout>(ViewIds.ratePicker)?.visibility = View.GONE
            // This branch needs at least one shortcut, because shortcuts!! and [0] throw on a null
            // or empty list outside the try. The first item is selected both in the picker UI and
            // in the view model.
            view?.findViewById<ShortcutPicker>(ViewIds.shortcutPicker)?.clickItemAt(0)
            viewModel.selectShortcut(shortcuts!![0])
            setLayoutVisibility(false, View.VISIBLE, View.GONE)
        }
    }

    /**
     * Refresh shows the loading overlay and reloads the rate for the session id in the arguments,
     * sending the result back to rateObserver.
     */
    private fun bindRefreshButton() {
        view?.findViewById<AlphaButton>(R.id.durationEntryRefreshButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setLayoutVisibility(true, View.INVISIBLE, View.GONE)
                arguments?.let {
                    val sessionId = it.getLong("KEY_SESSION_ID")
                    val liveData = viewModel.loadRateForSession(sessionId)

                    liveData.reObserve(this@AddTimeFragment, rateObserver)
                }
            }
        })
    }
    /**
     * Only alpha is animated, over 250 ms with ease in and out; the overlay's visibility is never
     * changed.
     */
    private fun animateLoadingOverlay(alpha: Float) {
        view?.findViewById<View>(R.id.loadingOverlay)?.animate()?.alpha(alpha)
                ?.setInterpolator(AccelerateDecelerateInterpolator())
                ?.setDuration(250)?.start()
    }

    /**
     * Callers use three combinations: error is (false, INVISIBLE, VISIBLE), reloading is (true,
     * INVISIBLE, GONE) and a ready rate is (false, VISIBLE, GONE). The overlay fades to 1 while
     * loading and to 0 otherwise.
     */
    private fun setLayoutVisibility(loading: Boolean, contentVisibility: Int, refreshVisibility: Int) {
        if (loading) {
            animateLoadingOverlay(1f)
        } else {
            animateLoadingOverlay(0f)
        }

        view?.findViewById<LinearLayout?>(ViewIds.titlebar)?.visibility = contentVisibility
        view?.findViewById<LinearLayout?>(ViewIds.buttonsContainer)?.visibility = contentVisibility
        view?.findViewById<ConstraintLayout?>(R.id.durationEntryDetailContainer)?.visibility = contentVisibility
        view?.findViewById<ConstraintLayout?>(R.id.durationEntryRefreshContainer)?.visibility = refreshVisibility
    }
}
