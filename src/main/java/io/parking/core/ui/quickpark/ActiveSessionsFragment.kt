/*
 * Shows the user's active parking sessions and their quick-park sessions as two Epoxy carousels,
 * and starts the create-session, confirm-payment, add-time, SMS-preference and app-review flows
 * from them. QuickParkViewModel's viewState drives almost everything: each emission rebuilds the
 * carousel models, updates the collapsing title, and may launch a controller activity or show an
 * error notification. Clicks from carousel items arrive as Event values on one shared
 * PublishSubject, which onCreate subscribes to and dispatches by type. PaymentResultViewModel is
 * shared with the payment flow and is tagged with a screen value, so results are handled only for
 * flows started here. Injection must happen in onAttach before onCreate registers the observers,
 * and recyclerView must be assigned in onViewCreated before stateObserver can call
 * requestModelBuild on it.
 */
package io.parking.core.ui.quickpark

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.airbnb.epoxy.Carousel
import com.airbnb.epoxy.EpoxyRecyclerView
import com.airbnb.epoxy.carousel
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.passportparking.mobile.buffaloroam.R
import dagger.android.support.AndroidSupportInjection
import io.parking.core.ViewIds
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerInstanceKey
import io.parking.core.ui.addDisposable
import io.parking.core.ui.base.BaseFragment
import io.parking.core.ui.base.LoadingModel
import io.parking.core.ui.format.currentLanguageTag
import io.parking.core.ui.getDestructuredDuration
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.payments.PaymentResultViewModel
import io.parking.core.ui.review.AppReviewFragment
import io.parking.core.ui.addtime.AddTimeFragment
import io.parking.core.ui.screens.sms.SmsPreferencesFragment
import io.parking.core.ui.screens.vehicles.VehicleFormatter
import io.parking.core.ui.setAppBarDragging
import io.parking.core.ui.withModels
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.active_session.ActiveSessionModel
import io.parking.core.utils.NtpClock
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import org.threeten.bp.OffsetDateTime

class ActiveSessionsFragment : BaseFragment() {

    /**
     * Every ActiveSessionModel receives this subject. Each ticker emission pushes the current
     * clock time through it, so countdowns can move without rebuilding the models.
     */
    private val timeTickSubject: PublishSubject<OffsetDateTime> = PublishSubject.create<OffsetDateTime>()
    /**
     * Active-session models and quick-park models both emit into this one subject. A single
     * subscription in onCreate routes the events by their type.
     */
    private val clicksFromCarousels: PublishSubject<Event> = PublishSubject.create<Event>()

    /**
     * The Long tick value is ignored. Only the fact that a tick arrived matters, and NtpClock
     * supplies the time that is sent on.
     */
    private val tickObserver = Observer<Long> { _ -> timeTickSubject.onNext(NtpClock.instance.currentTime) }
    /**
     * Runs on every viewState emission and walks through the steps in a fixed order: model
     * rebuild, zone-ready launch, title, quote handoff, error handling, and then the navigation
     * icon. recyclerView must already be set here.
     */
    private val stateObserver = Observer<QuickParkViewModel.ViewState> { viewState ->

        recyclerView.requestModelBuild()
        // A zone and its availability both being present means the saved-zone lookup started by
        // the new-session button has finished. The create-session flow starts, and the quick-park
        // state is then cleared in the view model.
        if (viewState?.zone != null && viewState.zoneAvailability != null) {
            startCreateSession()
            viewModel.clearQuickParkState()
        }

        updateCollapsingTitle(viewState)

        // A quote id arrives after requestQuickParkQuote succeeds. The button spinner stops, the
        // shared view model is tagged with ACTIVE_SESSION_SCREEN so that confirmPaymentObserver
        // will act on the result, and the zone details are packed for the confirm-payment
        // controller. Null strings become empty and SMS defaults to false.
        viewState?.quoteId?.let { quoteId ->
            view?.findViewById<LoadingButton>(ViewIds.newSession)?.setLoading(false)
            confirmPaymentSharedViewModel.screen = PaymentResultViewModel.Screen.ACTIVE_SESSION_SCREEN
            val bundle = Bundle().apply {
                putLong("QUOTE_ID", quoteId)
                putString("ZONE_NUMBER", viewState.zoneNumber ?: "")
                putString("ZONE_NAME", viewState.zoneName ?: "")
                putString("SPACE_OR_LPN", viewState.spaceOrLPN ?: "")
                putBoolean(
                    "ZONE_SMS_ENABLED",
                    viewState.smsEnabled ?: false
                )
            }
            startActivity(
                Intent(activity, ControllerActivity::class.java)
                    .putExtra(
                        "CONTROLLER_KEY",
                        ControllerInstanceKey.CONFIRM_PAYMENT_CONTROLLER
                    )
                    .putExtra("QUICK_PARK_BUNDLE_KEY", bundle)
            )
            // Called after the controller is started, on every emission that carries a quote id.
            viewModel.dismissQuickParkError()
        }

        // The spinner keeps loading only when there is no error and it was already loading. For
        // example, a QUOTE_REQUEST error while it spins gives false && true, so the spinner stops.
        viewState?.errorType?.let {
            view?.findViewById<LoadingButton>(ViewIds.newSession)?.let { button ->
                button.setLoading(it == QuickParkViewModel.ViewState.ErrorType.NONE && button.isLoading)
            }
            when (it) {
                QuickParkViewModel.ViewState.ErrorType.NONE -> {
                    // NOOP
                }
                // The server's error string is translated into a user message through
                // showQuoteErrorMessage. If there is no server message, nothing is shown, but the
                // error is still cleared.
                QuickParkViewModel.ViewState.ErrorType.QUOTE_REQUEST -> {
                    viewState.serverErrorMessage?.let { error ->
                        showQuoteErrorMessage(error)
                    }
                    viewModel.clearError()
                }
                QuickParkViewModel.ViewState.ErrorType.QUICK_PARK_UNAVAILABLE -> {
                    showNotification(R.string.error_quick_park)
                    viewModel.clearError()
                }
                QuickParkViewModel.ViewState.ErrorType.SESSIONS_UNAVAILABLE -> {
                    showServerError()
                    viewModel.clearError()
                }
                QuickParkViewModel.ViewState.ErrorType.SINGLE_ZONE_CLOSED -> {
                    analytics.logEvent(
                        "create_session_single_zone_closed",
                        bundleOf("zone_number" to viewState.zoneNumber)
                    )
                    showNotification(R.string.error_zone_closed_friendly_message)
                    viewModel.clearError()
                }
                // This type only clears the error and shows no message.
                QuickParkViewModel.ViewState.ErrorType.ZONE_REQUEST -> {
                    viewModel.clearError()
                }
            }
        }

        // The icon is applied only while the toolbar has none, so later emissions don't replace
        // the drawable or the listener again. applyNavigationIcon can still decline if neither SMS
        // nor a map style is available.
        if (viewState?.appSettings != null) {
            toolbar?.takeIf { toolbar?.navigationIcon == null }?.let { applyNavigationIcon(it) }
        }
    }
    /**
     * Acts only when the shared screen tag is ACTIVE_SESSION_SCREEN, which stateObserver sets
     * before it launches confirm payment. Results meant for other screens are left untouched.
     */
    private val confirmPaymentObserver =
            Observer<PaymentResultViewModel.Result> { result ->
                if (result != null &&
                        confirmPaymentSharedViewModel.screen ==
                                PaymentResultViewModel.Screen.ACTIVE_SESSION_SCREEN
                ) {
                    when (result) {
                        PaymentResultViewModel.Result.SUCCESS_SHOW_APP_REVIEW -> {
                            confirmPaymentSharedViewModel.userId?.let {
                                showAppReviewDialog(it)
                            }
                        }
                        PaymentResultViewModel.Result.SUCCESS_SHOW_SMS -> {
                            confirmPaymentSharedViewModel.sessionId?.let {
                                showSmsPreferences(it)
                            }
                        }
                        else -> { // NoOp
                        }
                    }
                    // Resets the shared view model after any non-null result that matched this
                    // screen, including results that fall to the else branch.
                    confirmPaymentSharedViewModel.reset()
                }
            }

    /**
     * Puts the given fragment into activeSessionFragmentContainer through the activity's fragment
     * manager, under the given tag. Nothing happens if the fragment has no activity at the time.
     * commit() schedules the transaction and does not run it at once.
     */
    private fun replaceActiveFragment(active: Fragment, tag: String?) {
        activity?.supportFragmentManager?.run {
            val transaction = beginTransaction()
            transaction.replace(
                R.id.activeSessionFragmentContainer,
                active,
                tag
            )
            transaction.commit()
        }
    }

    private fun showSmsPreferences(sessionId: Long) {
        replaceActiveFragment(
            SmsPreferencesFragment.newInstance(sessionId),
            "SMS_PREFERENCES_FRAGMENT"
        )
    }

    override var screenName: String = "parking_session_active_details"

    @Inject lateinit var viewModel: QuickParkViewModel
    @Inject lateinit var confirmPaymentSharedViewModel: PaymentResultViewModel
    @Inject lateinit var navigator: AppNavigator

    /**
     * Matches the server's error string against each QuoteErrorType's errorType and shows that
     * type's message. A string that matches none of them shows nothing.
     */
    private fun showQuoteErrorMessage(errorType: String) {
        when (errorType) {
            QuoteService.QuoteErrorType.INVALID_SESSION.errorType -> showNotification(
                QuoteService.QuoteErrorType.INVALID_SESSION.errorString
            )
            QuoteService.QuoteErrorType.INVALID_VEHICLE.errorType -> showNotification(
                QuoteService.QuoteErrorType.INVALID_VEHICLE.errorString
            )
            QuoteService.QuoteErrorType.BAD_REQUEST.errorType -> showNotification(
                QuoteService.QuoteErrorType.BAD_REQUEST.errorString
            )
            QuoteService.QuoteErrorType.ZONE_CLOSED.errorType -> showNotification(
                QuoteService.QuoteErrorType.ZONE_CLOSED.errorString
            )
            QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorType -> showNotification(
                QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorString
            )
            QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType -> showNotification(
                QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString
            )
            QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorType -> showNotification(
                QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorString
            )
            QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorType -> showNotification(
                QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorString
            )
            QuoteService.QuoteErrorType.NOT_FOUND.errorType -> showNotification(
                QuoteService.QuoteErrorType.NOT_FOUND.errorString
            )
            QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorType -> showNotification(
                QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorString
            )
            QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType -> showNotification(
                QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString
            )
            QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorType -> showNotification(
                QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorString
            )
            QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorType -> showNotification(
                QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorString
            )
        }
    }

    /**
     * Assigned in onViewCreated. stateObserver and onDetach both use it, so neither may run before
     * that assignment.
     */
    lateinit var recyclerView: EpoxyRecyclerView

    /**
     * Logs the event and opens the create-session controller. The loading reset depends on whether
     * the view model currently has a saved zone.
     */
    private fun startCreateSession() {
        analytics.logEvent("parking_session_new")
        // The loading state is only set in the saved-zone path, so it is only reset here in
        // that case.
        if (viewModel.hasSavedZone()) {
            view?.findViewById<LoadingButton>(ViewIds.newSession)?.setLoading(false)
        }

        startActivity(
            Intent(activity, ControllerActivity::class.java)
                .putExtra("CONTROLLER_KEY", ControllerInstanceKey.CREATE_SESSION_CONTROLLER)
        )
    }

    /**
     * The collapsing toolbar shows the app name whenever there is at least one session to list.
     */
    private fun setCollapsingTitle(view: View) {
        val title = view.resources.getString(R.string.app_name)
        view.findViewById<CollapsingToolbarLayout>(ViewIds.collapsing_toolbar).title = title
    }

    private fun applyNavigationIcon(toolbar: Toolbar) {
        // The icon is skipped only when SMS is disabled and the map style URL is null or empty.
        // Either one being present is enough to show it.
        if (!viewModel.isSmsEnabled &&
            viewModel.viewState.value?.appSettings?.mapboxStyleUrl.isNullOrEmpty()
        ) {
            return
        }

        toolbar.navigationIcon = ContextCompat.getDrawable(activity as AppCompatActivity, R.drawable.ic_find_parking)
        // Tapping the icon switches the hosting pager to the find-parking page. This cast assumes
        // the host activity is a PagerActivity.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as PagerActivity).selectPage(PagerActivity.Page.FIND_PARKING)
                analytics.logEvent("parking_session_find_parking_icon")
            }
        })
    }

    /**
     * Sets the app name as the title when either list is non-empty. A null state or two empty
     * lists give an empty title instead.
     */
    private fun updateCollapsingTitle(state: QuickParkViewModel.ViewState?) {
        state?.let {
            if (!state.activeSessions.isNullOrEmpty() || !state.quickSessions.isNullOrEmpty()) {
                view?.let { setCollapsingTitle(it) }
                return
            }
        }
        view?.let { view ->
            view.findViewById<CollapsingToolbarLayout>(ViewIds.collapsing_toolbar)?.let {
                it.title = ""
            }
        }
    }

    /**
     * The withModels block reads viewState every time a build is requested, so requestModelBuild
     * in stateObserver is enough to refresh it. Null lists count as empty, and quick park counts
     * as enabled when no settings have loaded yet.
     */
    private fun buildCarousels(view: EpoxyRecyclerView) {
        view.setItemSpacingRes(R.dimen.padding)
        view.withModels {
            val viewstate = viewModel.viewState.value
            val activeSessions = viewstate?.activeSessions ?: mutableListOf()
            val quickSessions = viewstate?.quickSessions ?: mutableListOf()
            val quickParkEnabled = viewstate?.appSettings?.quickParkEnabled ?: true

            if (activeSessions.isNotEmpty()) {
                TitleModel_().apply {
                    id("activeSubHeader")
                    title(
                        activity?.resources?.getString(R.string.active_sessions) ?: "Active Sessions"
                    )
                }.addTo(this)
                // Each active session becomes one model keyed by its session id. All of them share
                // the same tick and click subjects.
                carousel {
                    id("active")
                    val activeSessionModels = activeSessions.map { session ->
                        ActiveSessionModel()
                            .run {
                                id(session.id)
                                environmentName(viewModel.getEnvironmentName(activity as Context))
                                session(session)
                                timeTickSubject(timeTickSubject)
                                eventSubject(clicksFromCarousels)
                            }
                    }
                    models(activeSessionModels)
                    onBind { _, carousel, _ ->
                        carousel.setPadding(Carousel.Padding.resource(R.dimen.padding, R.dimen.padding))
                    }
                }
            }

            // With a non-empty list of disabled zone ids, the quick-park list comes from the view
            // model with those zones excluded. A null or empty list keeps quickSessions as it is.
            val quickParkSessions = viewstate?.appSettings?.quickParkDisabledZoneIds?.let { disabledZoneIds ->
                if (disabledZoneIds.isNotEmpty()) {
                    viewModel.getActiveSessionsExcluding(disabledZoneIds)
                } else quickSessions
            } ?: quickSessions

            // The quick-park section needs both the enabled flag and at least one remaining
            // session. The header and carousel are added only while an activity is attached, since
            // the duration text needs it as a context.
            if (quickParkEnabled && quickParkSessions.isNotEmpty()) {
                val titleText =
                    activity?.resources?.getString(R.string.quick_park) ?: "Quick Park"
                val spaceText = activity?.resources?.getString(R.string.space) ?: "Space"
                val defaultTitle = viewModel.getDefaultString()

                activity?.let {
                    TitleModel_()
                        .run {
                            id("quickParkSubHeader")
                            title(titleText)
                            onBind { _, holder, _ ->
                                val padding = holder.titleView.resources.getDimension(R.dimen.padding).toInt()
                                holder.titleView.setPadding(padding, padding, 0, 0)
                            }
                        }
                        .addTo(this)
                    carousel {
                        id("quickPark")
                        val quickParkModels = quickParkSessions.map { s ->
                            QuickParkModel_().run {
                                id(s.id)
                                // The label is the view model's default string, a space, and then
                                // the zone number. For example, a default string "Zone" and zone
                                // number 101 give "Zone 101".
                                zone("$defaultTitle ${s.zone.number}")
                                // A vehicle is formatted by VehicleFormatter. Without a vehicle,
                                // the localized "Space" word and the session's space number are
                                // used.
                                vehicle(
                                    s.vehicle?.let {
                                        VehicleFormatter.format(it)
                                    }
                                        ?: "$spaceText ${s.space?.number}"
                                )
                                // The duration is computed from the session's start and end times,
                                // with the activity as context.
                                duration(s.startTime.getDestructuredDuration(it, s.endTime))
                                session(s)
                                clicks(clicksFromCarousels)
                            }
                        }
                        models(quickParkModels)
                        onBind { _, carousel, _ ->
                            carousel.setPadding(Carousel.Padding.resource(R.dimen.padding, R.dimen.padding))
                        }
                    }
                }
            }

            // If there are no sessions yet but they are still loading, display a loading indicator
            if (viewstate?.activeSessions.isNullOrEmpty() &&
                viewstate?.quickSessions.isNullOrEmpty() &&
                (viewstate?.isActiveSessionsLoading == true ||
                    viewstate?.isQuickSessionsLoading == true)
            ) {
                LoadingModel().apply {
                    id("loadingProgressBar")
                }.addTo(this)
            }

            // Empty view unless active sessions, a loading state or visible quick park sessions are shown
            if (viewstate == null ||
                viewstate.activeSessions.isNullOrEmpty() &&
                !viewstate.isActiveSessionsLoading &&
                (!(quickParkEnabled && quickParkSessions.isNotEmpty()) ||
                    viewstate.quickSessions.isNullOrEmpty() && !viewstate.isQuickSessionsLoading)
            ) {

                // The empty view shows when both lists are empty and nothing is loading, or when
                // active sessions are empty and not loading while quick park is disabled or has no
                // visible sessions. For example, quick park disabled with three quick sessions
                // still shows the empty view.
                val locale = currentLanguageTag
                val customMessage = viewstate?.appSettings?.localizedMessages
                    ?.firstOrNull { it.localeIdentifier == locale }?.message
                // A localized message from app settings whose locale identifier equals the current
                // language tag wins. Otherwise the no_active_session string is formatted with the
                // app name. With no view, the message is an empty string.
                val emptyMessage = customMessage ?: (view
                    ?.resources?.getString(
                        R.string.no_active_session,
                        view?.resources?.getString(R.string.app_name)
                    ) ?: "")
                InstructionEpoxyModel_()
                    .apply {
                        id("emptyView")
                        instructionText(emptyMessage)
                    }.addTo(this)
            }
        }
        // Sets the title once from the current state at setup time, before any later emission
        // reaches stateObserver.
        updateCollapsingTitle(viewModel.viewState.value)
    }

    /**
     * The ViewIds.carousels view is cast to EpoxyRecyclerView and given a vertical linear layout
     * manager.
     */
    private fun setupRecyclerView(view: View): EpoxyRecyclerView {
        return (view.findViewById(ViewIds.carousels) as EpoxyRecyclerView)
            .apply {
                layoutManager = LinearLayoutManager(activity)
                setHasFixedSize(true)
            }
    }

    /**
     * Stops the app bar from being dragged, then hands the toolbar found inside it to the base
     * setup with false.
     */
    private fun setupAppBar(view: View) {
        view.findViewById<AppBarLayout>(ViewIds.appBarLayout)?.setAppBarDragging(false)
        val toolbar = view.findViewById<AppBarLayout>(ViewIds.appBarLayout)
            .findViewById<Toolbar>(ViewIds.toolbar)
        setupToolbar(toolbar, false)
    }

    /**
     * For ADD_TIME and SESSION_DETAIL_REQ, data must be a Long session id, because the dispatcher
     * in onCreate casts it without a check. For QUICK_PARK it is a Session, and data of any other
     * type is ignored.
     */
    data class Event constructor(
        val type: ActiveSessionEventType,
        val data: Any?
    ) {
        enum class ActiveSessionEventType {
            ADD_TIME,
            SESSION_DETAIL_REQ,
            QUICK_PARK
        }
    }

    private fun showAddTimeFragment(sessionId: Long) {
        replaceActiveFragment(
            AddTimeFragment.newInstance(sessionId),
            "ADD_TIME_FRAGMENT"
        )
    }

    private fun showAppReviewDialog(userId: Long) {
        replaceActiveFragment(
            AppReviewFragment.newInstance(userId),
            "APP_REVIEW_DIALOG_FRAGMENT"
        )
    }

    /**
     * recyclerView must be assigned before buildCarousels registers its model builder on it, and
     * before any later viewState emission calls requestModelBuild.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = setupRecyclerView(view)
        buildCarousels(recyclerView)
        setupAppBar(view)

        // With a saved zone the button shows loading and waits for observeZone. stateObserver
        // then starts the create-session flow once zone and availability arrive. Without one, the
        // flow starts at once.
        view.findViewById<LoadingButton>(ViewIds.newSession).button?.setOnClickListener {
            if (viewModel.hasSavedZone()) {
                view.findViewById<LoadingButton>(ViewIds.newSession)?.setLoading(true)
                viewModel.observeZone()
            } else {
                startCreateSession()
            }
        }
    }

    /**
     * After the base class clears the menu, this inflates the active-session menu, tints the
     * account icon with the accent color, and applies the navigation icon again.
     */
    override fun clearToolbarMenu(toolbar: Toolbar) {
        super.clearToolbarMenu(toolbar)

        toolbar.run {
            inflateMenu(R.menu.menu_active_session)
            menu.findItem(R.id.action_account).icon?.setTint(ContextCompat.getColor(activity as Context, R.color.colorAccent))
            setOnMenuItemClickListener {
                // Account opens the pager's account page and consumes the click. Any other item
                // goes to the fragment's own onOptionsItemSelected.
                return@setOnMenuItemClickListener when (it.itemId) {
                    R.id.action_account -> {
                        (activity as PagerActivity).selectPage(PagerActivity.Page.ACCOUNT)
                        analytics.logEvent("parking_session_profile")
                        true
                    }
                    else -> super.onOptionsItemSelected(it)
                }
            }

            applyNavigationIcon(this)
        }
    }

    /**
     * Injection comes before super.onAttach, so the view models and the navigator are set before
     * onCreate uses them.
     */
    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    /**
     * The observers are bound to the fragment's lifecycle, not to the view's. The click
     * subscription is added to disposables.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.elapsedSecondsTicker.reObserve(this, tickObserver)
        viewModel.viewState.reObserve(this, stateObserver)
        confirmPaymentSharedViewModel.result.observe(this, confirmPaymentObserver)
        // Asks the view model to start loading sessions. The results come back through viewState
        // into stateObserver.
        viewModel.observeSessions()
        disposables.addDisposable(clicksFromCarousels.subscribe {
            when (it.type) {
                // Opens the session-detail controller with the clicked session's id.
                Event.ActiveSessionEventType.SESSION_DETAIL_REQ -> {
                    startActivity(
                        Intent(activity, ControllerActivity::class.java)
                            .putExtra(
                                "CONTROLLER_KEY",
                                ControllerInstanceKey.SESSION_DETAIL_CONTROLLER
                            )
                            .putExtra("SESSION_ID", it.data as Long)
                    )
                }
                Event.ActiveSessionEventType.ADD_TIME -> {
                    analytics.logEvent("parking_session_active_extend")
                    showAddTimeFragment(it.data as Long)
                }
                // Starts the spinner and requests a quote for that session again. stateObserver
                // then stops the spinner when a quote id or an error arrives.
                Event.ActiveSessionEventType.QUICK_PARK -> {
                    (it.data as? Session)?.let { session ->
                        view?.findViewById<LoadingButton>(ViewIds.newSession)
                            ?.setLoading(true)
                        analytics.logEvent("parking_session_quickpark_park_again")
                        viewModel.requestQuickParkQuote(session)
                    }
                }
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.view_active_sessions, container, false)
    }

    /**
     * Removes the adapter from the EpoxyRecyclerView when the fragment detaches. This needs
     * recyclerView to have been assigned.
     */
    override fun onDetach() {
        super.onDetach()
        recyclerView.adapter = null
    }
}
