/*
 * Shows the detail screen for one parking session, which can be active or finished, and drives
 * every action the screen offers. On first view creation the controller is injected and starts
 * observing the view model's detail state. On view bind it asks the view model to load the session
 * and the user. Each state emission goes through detailObserver. When the session, zone label and
 * email flag are all present, it rebinds the map, header, stay history, timer and action carousel.
 * One-shot events in the same state report results for email export, add time, stop parking,
 * validation codes, user loading and email updates. User actions from the carousel and dialogs go
 * back to the view model, and the outcomes return through that same observer.
 */
package io.parking.core.ui.actions

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.data.Status
import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import io.parking.core.data.session.Transaction
import io.parking.core.data.user.User
import io.parking.core.data.user.UserSettings
import io.parking.core.data.wallet.hasErrors
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.addDisposable
import io.parking.core.ui.bindHistoryItem
import io.parking.core.ui.dumpBundle
import io.parking.core.ui.getDestructuredDurationString
import io.parking.core.ui.displayValue
import io.parking.core.ui.isActive
import io.parking.core.ui.throttledClicks
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.addtime.AddTimeController
import io.parking.core.ui.decoration.SpaceItemDecoration
import io.parking.core.ui.format.content
import io.parking.core.ui.format.contentIfNotHandled
import io.parking.core.ui.format.formatCurrency
import io.parking.core.ui.format.formatTimeOfDayOrDefault
import io.parking.core.ui.format.getCountry
import io.parking.core.ui.format.getLanguage
import io.parking.core.ui.format.isAlphanumeric
import io.parking.core.ui.format.isValidEmail
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.payments.ConfirmPaymentFragment
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.details.DetailsView
import io.parking.core.ui.widgets.notification.MessageBanner
import io.parking.core.ui.widgets.email.EmailDialog
import io.parking.core.ui.widgets.validation.ValidationCodeDialog
import io.parking.core.ui.widgets.payment.PaymentSelector
import io.parking.core.utils.NtpClock
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import org.threeten.bp.ZoneId
import timber.log.Timber
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class HistoryDetailController(args: Bundle) :
        BaseController(args),
        OnMapReadyCallback,
        ViewTreeObserver.OnScrollChangedListener,
        AddTimeController.Dismissible,
        ValidationCodeDialog.ValidationCodeListener,
        EmailDialog.EmailListener {
    /**
     * Screen identifier that this controller supplies through its base class.
     */
    override val screenName = "parking_transaction_detail"

    /**
     * Bound only in bindScrollView, which runs after a session arrives. onViewUnbound therefore
     * checks isInitialized before using it.
     */
    private lateinit var scrollView: NestedScrollView

    @Inject
    lateinit var viewModel: HistoryDetailViewModel

    @Inject
    lateinit var mainNavigationEventHandler: AppNavigator

    @Inject
    lateinit var smsTileHelper: ErrorInfo

    /**
     * Found and initialised in initMap. googleMap stays null until onMapReady delivers the map
     * asynchronously.
     */
    private var mapView: MapView? = null
    private var googleMap: GoogleMap? = null

    /**
     * Scroll offset recorded at the last toolbar elevation change, not the live offset. Zero means
     * the toolbar is flat.
     */
    private var lastScrollY = 0

    /**
     * Only one timer runs at a time. startTimer disposes the previous subscription before it
     * replaces it.
     */
    private var timerSubscription: Disposable? = null

    /**
     * Kept so the stop-parking result in detailObserver can switch this dialog to loading and
     * later dismiss it.
     */
    private var stopDialog: AlertDialog? = null
    private var validationDialog: ValidationCodeDialog? = null
    private var emailDialog: EmailDialog? = null

    /**
     * A single adapter instance is reused across rebinds. setupCarousel relies on that to
     * subscribe to its events only once.
     */
    private val adapter = DetailPickerAdapter()

    /**
     * Runs for every DetailState emission. Most events are read with contentIfNotHandled, so each
     * result is acted on once. The session itself is read with content, so the screen rebinds from
     * it on every emission.
     */
    private val detailObserver = Observer<HistoryDetailViewModel.DetailState> {
        //get session
        val sessionDto: Session? = it?.sessionEvent?.content?.data

        //get zone label
        val zoneLabel: String? = it?.zoneLabel

        //determine whether user set up an email
        val hasEmail: Boolean? = it?.hasEmail

        // This can run many times per view. Every step of bindSession must therefore tolerate
        // repeats: containers are cleared, the timer is replaced, and listeners and decorations
        // are not added twice.
        if (sessionDto != null && zoneLabel != null && hasEmail != null) bindSession(sessionDto, zoneLabel, hasEmail)

        //handle email export result
        it?.emailSentEvent?.contentIfNotHandled?.let { event ->
            when (event.status) {
                // A successful receipt export shows an info banner. An error shows the generic
                // server error. Loading is ignored.
                Status.SUCCESS -> resources?.getString(R.string.email_sent)?.let { showNotifications(MessageBanner.createInfo(it)) }
                Status.ERROR -> showServerError()
                else -> {
                }
            }
        }

        //handle add time wallet response or show error
        val sessionId = it?.sessionEvent?.content?.data?.id
        // Only acts once a session id is known. A wallet with errors shows a banner. Any other
        // success, including a null wallet, opens the reservation detail. Each event is handled once.
        it?.walletEvent?.let { event ->
            val content = if (sessionId != null) event.contentIfNotHandled else null
            if (sessionId != null && content != null) {
                when (content.status) {
                    Status.SUCCESS -> {
                        val wallet = content.data
                        if (wallet != null && wallet.hasErrors()) {
                            val errorText = resources?.getString(R.string.invalid_wallet_extension) ?: ""
                            showNotifications(MessageBanner.createError(errorText))
                        } else {
                            analytics.logEvent("parking_session_active_details_extend")
                            mainNavigationEventHandler.openAddTime(router, sessionId, this)
                        }
                    }
                    Status.ERROR -> {
                        val error = content.error
                        if (error != null) {
                            // A client error such as 404 goes to dismiss(), which shows the
                            // extension failure banner. Any other code shows the server error. A
                            // null error shows nothing.
                            when (error.code) {
                                in 400..499 -> dismiss()
                                else -> showServerError()
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        }

        //handle stop parking response or show error
        it?.stopEvent?.contentIfNotHandled?.let { event ->
            when (event.status) {
                // While the stop request runs, the dialog's confirm button is hidden and its
                // progress bar shown, so the request cannot be confirmed twice.
                Status.LOADING -> stopDialog?.let {
                    it.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
                    it.findViewById<Button>(R.id.buttonConfirm)?.visibility = View.INVISIBLE
                }
                Status.SUCCESS -> {
                    analytics.logEvent("parking_session_active_stop_confirm")
                    // A returned session means the stop succeeded, and the banner shows its
                    // formatted total. With no session, canceled == true means a cancellation.
                    // Anything else is reported as a server error. If data is null, no banner
                    // appears.
                    event.data?.let { data ->
                        data.session?.let { session ->
                            applicationContext?.let {
                                val price = formatCurrency(session.total, session.currency, it)
                                activity?.let { activity ->
                                    showNotifications(MessageBanner.createInfo(activity.resources.getString(R.string.successful_stop, price)))
                                }
                            }
                        } ?: run {
                            if (data.canceled == true) {
                                activity?.let { activity ->
                                    showNotifications(MessageBanner.createInfo(activity.resources.getString(R.string.successful_cancel)))
                                }
                            } else showServerError()
                        }
                    }
                    // After any success the dialog is closed and this controller leaves the
                    // router, because the session it shows is no longer active.
                    stopDialog?.dismiss()
                    removeFromRouter()
                }
                Status.ERROR -> {
                    stopDialog?.dismiss()
                    showServerError()
                }
            }
        }

        it?.validationCodeEvent?.contentIfNotHandled?.let { event ->
            when (event.status) {
                Status.LOADING -> validationDialog?.setLoading(true)
                Status.SUCCESS -> {
                    // The success banner repeats the code the user typed, read back from the
                    // still-open dialog.
                    val message = activity?.resources?.getString(R.string.code_is_valid, validationDialog?.code ?: "")
                            ?: ""
                    showNotifications(MessageBanner.createInfo(message))
                    validationDialog?.dismiss()
                }
                Status.ERROR -> {
                    validationDialog?.setLoading(false)
                    // The dialog always gets the generic invalid-code text. A server message, if
                    // there is one, also becomes a banner through showQuoteError.
                    validationDialog?.showError(getStringSafe(R.string.error_invalid_validation_code))
                    event.message?.let { showQuoteError(it) }
                }
            }
        }


        it?.userEvent?.contentIfNotHandled?.let { event ->
            when (event.status) {
                // The carousel is rebuilt once the user loads, so the SMS tile and the receipt
                // tile reflect the user's settings and email.
                Status.SUCCESS -> setupCarousel()
                Status.ERROR -> showServerError()
                else -> {
                }
            }
        }

        it?.emailUpdateEvent?.contentIfNotHandled?.let { event ->
            when (event.status) {
                Status.SUCCESS -> {
                    resources?.getString(R.string.email_updated)?.let { showNotifications(MessageBanner.createInfo(it)) }
                    emailDialog?.dismiss()
                }
                Status.ERROR -> {
                    // A 4xx response is shown inside the email dialog so the user can correct the
                    // address. Any other failure shows the server error. The loading state is
                    // cleared in both cases.
                    if (event.error?.code in 400..499) {
                        emailDialog?.showError(getStringSafe(R.string.error_email_saving_failed))
                    } else {
                        showServerError()
                    }
                    emailDialog?.setLoading(false)
                }
                Status.LOADING -> {
                    emailDialog?.setLoading(true)
                }
            }
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_history_detail, container, false)
    }

    /**
     * Loading is started only when an activity is attached, because the view model needs a
     * Context.
     */
    override fun onViewBound(view: View) {
        super.onViewBound(view)
        // The key is written by create. If it is missing, getLong returns 0.
        val parkingSessionId = args.getLong("idKey")
        if (activity != null) {
            viewModel.attach(activity as Context)
            // Session and user data load separately. Their results arrive through detailState in
            // any order and are handled by detailObserver.
            viewModel.loadSession(parkingSessionId)
            viewModel.load()
        }

        val toolbar: Toolbar = view.findViewById(ViewIds.toolbar)
        // Passed to the toolbar setup so that navigation can differ when this screen is opened
        // from the active sessions list.
        val fromActiveSessions = args.getBoolean("FROM_ACTIVE_SESSIONS", false)
        setupToolbar(toolbar, showUpArrow = true, fromActiveSessions = fromActiveSessions)
    }

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()

        // Injection must come before observing, because viewModel is a lateinit field filled by
        // this call.
        ConductorInjection.inject(this)

        // This runs once per controller, not per view, so the observer is registered a single time
        // for the controller's life.
        viewModel.detailState.reObserve(this, detailObserver)
    }

    /**
     * The map can become ready after the session has already been bound. The current session is
     * therefore read back from the state and applied here.
     */
    override fun onMapReady(map: GoogleMap?) {
        googleMap = map
        googleMap?.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style))
        viewModel.detailState.value?.sessionEvent?.content?.data?.let { updateMap(it) }
    }

    /**
     * Used both as the add-time screen's dismiss callback and for 4xx wallet errors. Either way it
     * shows the extension failure banner.
     */
    override fun dismiss() {
        resources?.getString(R.string.extension_failure_message)
                ?.let { showNotifications(MessageBanner.createError(it)) }
    }

    override fun onViewUnbound(view: View) {
        super.onViewUnbound(view)
        if (::scrollView.isInitialized)
            scrollView.viewTreeObserver.removeOnScrollChangedListener(this)
    }

    /**
     * Animates toolbar elevation only when crossing the top. Example: at rest with lastScrollY 0,
     * scrolling to 40 animates 0 to 6 and records 40. Scrolling on to 100 does nothing. Returning
     * to 0 animates 6 to 0 and records 0.
     */
    override fun onScrollChanged() {
        val scrollY = scrollView.scrollY
        when (lastScrollY) {
            0 -> {
                if (scrollY > 0) {
                    ObjectAnimator.ofFloat(view?.findViewById<Toolbar>(ViewIds.toolbar), "elevation", lastScrollY.toFloat(), 6F)
                            .apply {
                                duration = 100
                                start()
                            }
                    lastScrollY = scrollY
                }
            }
            else -> {
                if (scrollView.scrollY == 0) {
                    ObjectAnimator.ofFloat(view?.findViewById<Toolbar>(ViewIds.toolbar), "elevation", 6F, scrollView.scrollY.toFloat())
                            .apply {
                                duration = 100
                                start()
                            }
                    lastScrollY = scrollY
                }
            }
        }
    }

    /**
     * Called from bindSession while googleMap is null. The MapView gets its create and resume
     * calls by hand, then the map is requested asynchronously, with onMapReady as the callback.
     */
    private fun initMap(view: View) {
        mapView = view.findViewById(R.id.mapView)

        MapsInitializer.initialize(activity)
        mapView?.onCreate(args)
        mapView?.onResume()
        mapView?.getMapAsync(this)
    }

    /**
     * Can be called several times, from bindSession and after the user loads. Each call replaces
     * the adapter items and guards against duplicate subscriptions and decorations.
     */
    private fun setupCarousel() {
        val sessionDto: Session? = viewModel.detailState.value?.sessionEvent?.content?.data
        val user: User? = viewModel.detailState.value?.userEvent?.content?.data
        // Computed from the loaded user's email. This is separate from the hasEmail flag in
        // DetailState that bindSession receives.
        val hasEmail = !user?.email.isNullOrEmpty()

        view?.apply {
            val layoutManager = LinearLayoutManager(
                    this.context, LinearLayoutManager.HORIZONTAL, false)

            val mCarousel = findViewById<RecyclerView>(ViewIds.carousel)
            mCarousel.itemAnimator = FadeInAnimator()
            mCarousel.itemAnimator?.addDuration = 300
            // Carousel taps are routed by item type. The subscription is added to disposables, so
            // it lives as long as the controller's other subscriptions.
            if (!adapter.isSubscribed()) addDisposable(disposables, adapter.events
                    .subscribe {
                        val item = it.data as DetailPickerAdapter.Item
                        when (item.type) {
                            DetailPickerAdapter.Item.ItemType.EXPORT_RECEIPTS -> {
                                analytics.logEvent("parking_session_receipt")
                                viewModel.exportReceipts()
                            }
                            DetailPickerAdapter.Item.ItemType.SET_UP_RECEIPTS -> {
                                showEmailDialog()
                            }
                            DetailPickerAdapter.Item.ItemType.ADD_TIME -> {
                                viewModel.detailState.value?.sessionEvent?.content?.data?.id?.let {
                                    mainNavigationEventHandler.openAddTime(router, it, this@HistoryDetailController)
                                }
                            }
                            DetailPickerAdapter.Item.ItemType.STOP_PARKING -> {
                                showStopParkingDialog()
                            }
                            DetailPickerAdapter.Item.ItemType.SMS_ALERTS -> onSmsAlerts()
                            else -> {
                                //nothing
                            }
                        }
                    })
            // A decoration is added only when none exists yet. Without this check, repeated calls
            // would stack spacing on each rebind.
            val divider = mCarousel.itemDecorationCount == 0
            if (divider)
                mCarousel.addItemDecoration(SpaceItemDecoration(resources?.getDimension(R.dimen.history_list_item_space)?.toInt() ?: 0))

            mCarousel.adapter = adapter
            mCarousel.layoutManager = layoutManager
            adapter.setItems(buildCarouselItems(user?.userSettings, hasEmail, sessionDto))
        }
    }

    /**
     * Needs a loaded session. Without one, a tap on the SMS tile does nothing.
     */
    private fun onSmsAlerts() {
        viewModel.detailState.value?.sessionEvent?.content?.data?.let {
            mainNavigationEventHandler.openSessionDetail(router, it.id)
        }
    }

    private fun bindScrollView(it: View) {
        scrollView = it.findViewById(ViewIds.scrollView)
        // Removing before adding keeps a single registration when the session is rebound on a
        // later emission.
        scrollView.viewTreeObserver.removeOnScrollChangedListener(this)
        scrollView.viewTreeObserver.addOnScrollChangedListener(this)
    }

    /**
     * Only runs while a view exists. The map is initialised on the first bind. Active sessions get
     * a live timer and the redeem button. Finished sessions get the history row and have their
     * validations section hidden. The carousel, scroll listener, header and rules follow.
     */
    private fun bindSession(sessionDto: Session, zoneLabel: String, hasEmail: Boolean) {
        view?.let { view ->
            if (googleMap == null) {
                initMap(view)
            }

            if (sessionDto.isActive()) {
                view.findViewById<View>(ViewIds.historyItem).visibility = View.GONE
                startTimer(view, sessionDto)
                val redeemButton: AlphaButton? = view.findViewById(ViewIds.redeemButton)
                redeemButton?.setOnClickListener {
                    showValidationDialog()
                }
            } else {
                bindHistoryItem(view, sessionDto, getLanguage(view.context), getCountry(view.context), zoneLabel, false, null, hasEmail)
                view.findViewById<View>(ViewIds.validations)?.visibility = View.GONE
            }
            setupCarousel()
            bindScrollView(view)
            bindHeader(view, sessionDto, zoneLabel)
            val info = sessionDto.zone.info
            // The rules section is hidden when the zone has no info text. Otherwise the text is
            // shown.
            if (info.isNullOrEmpty()) {
                view.findViewById<View>(ViewIds.rules).visibility = View.GONE
            } else {
                view.findViewById<TextView>(ViewIds.rulesText).text = sessionDto.zone.info
            }
        }
    }

    /**
     * Builds one DetailsView per transaction. Early exits show a title and an end time. Initial
     * and other types show start and end times, followed by their fee lines.
     */
    private fun bindStayHistory(sessionDto: Session, view: View) {
        // The container is cleared first so repeated binds do not append duplicate transaction
        // blocks.
        view.findViewById<LinearLayout>(ViewIds.stayHistory).removeAllViews()
        sessionDto.transactions?.forEach { transaction ->
            val detailsView = DetailsView(view.context)
            val items = mutableListOf<DetailsView.Item>()
            when (transaction.type) {
                Transaction.TransactionType.EARLY_EXIT -> {
                    val phrase = view.resources.getString(R.string.end)
                    items.add(DetailsView.Item(DetailsView.ItemType.TITLE, view.resources.getString(R.string.stop_parking)))
                    items.add(DetailsView.Item(DetailsView.ItemType.TIME,
                            DetailsView.TimeRange(
                                    view.resources.getString(R.string.adjusted_line_item, phrase),
                                    transaction.endTime,
                                    sessionDto.zone.timeZone)))
                }
                Transaction.TransactionType.INITIAL -> {
                    items.add(DetailsView.Item(DetailsView.ItemType.TITLE, view.resources.getString(R.string.initial_stay)))
                    items.add(DetailsView.Item(DetailsView.ItemType.TIME,
                            DetailsView.TimeRange(
                                    view.resources.getString(R.string.start),
                                    transaction.startTime,
                                    sessionDto.zone.timeZone)))
                    items.add(DetailsView.Item(DetailsView.ItemType.TIME,
                            DetailsView.TimeRange(
                                    view.resources.getString(R.string.end),
                                    transaction.endTime,
                                    sessionDto.zone.timeZone)))
                }
                else -> {
                    // Transaction types without their own string use the enum constant's name as
                    // the title.
                    items.add(DetailsView.Item(DetailsView.ItemType.TITLE, transaction.type.name))
                    items.add(DetailsView.Item(DetailsView.ItemType.TIME,
                            DetailsView.TimeRange(
                                    view.resources.getString(R.string.start),
                                    transaction.startTime,
                                    sessionDto.zone.timeZone)))
                    items.add(DetailsView.Item(DetailsView.ItemType.TIME,
                            DetailsView.TimeRange(
                                    view.resources.getString(R.string.end),
                                    transaction.endTime,
                                    sessionDto.zone.timeZone)))
                }
            }
            addFeeItems(transaction.lineItems, items, sessionDto.currency, transaction.type, view.context)
            detailsView.setDetailItems(items)
            view.findViewById<LinearLayout>(ViewIds.stayHistory).addView(detailsView)
        }
    }

    /**
     * Fills the header card with the session number, zone number and name, the space or vehicle
     * row, start and end times, fees and total. It then configures the payment selector and adds
     * stay history when there is more than one transaction.
     */
    private fun bindHeader(view: View, sessionDto: Session, zoneLabel: String) {
        view.findViewById<DetailsView>(ViewIds.headerData).run {
            // The fee container is emptied before new items are set, so rebinding does not keep
            // old rows.
            findViewById<LinearLayout>(ViewIds.feesContainer).removeAllViews()

            val items = mutableListOf<DetailsView.Item>()
            val resources = view.resources

            items.add(DetailsView.Item(DetailsView.ItemType.TITLE, resources.getString(R.string.parking_session)))
            items.add(DetailsView.Item(DetailsView.ItemType.STRING, Pair(resources.getString(R.string.session_number), sessionDto.id.toString())))

            //zone number
            val zoneNumberItem = activity?.getString(R.string.location_type_number, zoneLabel) ?: activity?.getString(R.string.number)
            items.add(DetailsView.Item(DetailsView.ItemType.STRING, Pair(zoneNumberItem, sessionDto.zone.number)))

            //zone name
            val zoneItem = activity?.getString(R.string.location_type_name, zoneLabel) ?: activity?.getString(R.string.name)
            items.add(DetailsView.Item(DetailsView.ItemType.STRING, Pair(zoneItem, sessionDto.zone.name)))

            val spaceOrVehicleItem: DetailsView.Item = createSpaceOrVehicleItem(sessionDto, resources)
            items.add(spaceOrVehicleItem)

            items.add(DetailsView.Item(DetailsView.ItemType.TIME,
                    DetailsView.TimeRange(
                            resources.getString(R.string.start),
                            sessionDto.startTime,
                            sessionDto.zone.timeZone)))
            items.add(DetailsView.Item(DetailsView.ItemType.TIME,
                    DetailsView.TimeRange(
                            resources.getString(R.string.end),
                            sessionDto.endTime,
                            sessionDto.zone.timeZone)))

            addFeeItems(sessionDto.fees, items, sessionDto.currency, null, view.context)
            items.add(DetailsView.Item(DetailsView.ItemType.TOTAL, DetailsView.Amount(sessionDto.total, sessionDto.currency)))

            view.findViewById<DetailsView>(ViewIds.headerData).setDetailItems(items)
            // A card takes priority over a wallet. With neither, the selector is hidden. The caret
            // below is always hidden because the selector here is display-only.
            sessionDto.card?.let {
                view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem = ConfirmPaymentFragment.CardPaymentOption(it)
            } ?: sessionDto.wallet?.let {
                view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem = ConfirmPaymentFragment.WalletPaymentOption(it)
            } ?: view.findViewById<PaymentSelector>(ViewIds.paymentSelector).apply { visibility = View.GONE }
            view.findViewById<PaymentSelector>(ViewIds.paymentSelector).findViewById<ImageView>(ViewIds.caret).apply { visibility = View.GONE }

            // One transaction is already shown by the header. The stay history is built only for
            // two or more, for example an initial stay plus an extension.
            sessionDto.transactions?.takeIf { it.size > 1 }?.let { bindStayHistory(sessionDto, view) }
        }
    }

    /**
     * Zones of type "space" or "single" show the space number and log debug details when the space
     * or its number is missing. All other zones show the vehicle. With a nickname the row reads
     * nickname, a dash, the jurisdiction initials and the plate. Without one it reads only the
     * initials and the plate.
     */
    private fun createSpaceOrVehicleItem(sessionDto: Session, resources: Resources): DetailsView.Item {
        return if (sessionDto.zone.type == "space" || sessionDto.zone.type == "single") {
            // Reports sessions in space-based zones that arrive without a space number
            if (sessionDto.space?.number.isNullOrEmpty() || sessionDto.space == null) {
                val line = Pair("session_id", sessionDto.id)
                val line2 = Pair("space_id", sessionDto.space?.id)
                val line3 = Pair("space_number", sessionDto.space?.number)
                val line4 = Pair("space_zone_id", sessionDto.space?.zoneId)
                val exception = Throwable("Session detail controller empty space")
                val bundle = bundleOf(line, line2, line3, line4)
                Timber.d(exception, dumpBundle("Session detail values", bundle))
            }
            val spaceNumberItem = resources.getString(R.string.space)
            // An empty space number falls back to an empty value rather than failing.
            DetailsView.Item(DetailsView.ItemType.STRING, Pair(spaceNumberItem, sessionDto.space?.number
                    ?: ""))
        } else {
            val vehicle = sessionDto.vehicle
            val vehicleNumberItem = resources.getString(R.string.vehicle)
            val nickname = vehicle?.nickname
            val vehicleNumberValue =
                    if (!nickname.isNullOrEmpty()) {
                        "${vehicle?.nickname} - ${vehicle?.jurisdiction?.toStateInitials()} ${vehicle?.licensePlateNumber}"
                    } else {
                        "${vehicle?.jurisdiction?.toStateInitials()} ${vehicle?.licensePlateNumber}"
                    }
            DetailsView.Item(DetailsView.ItemType.STRING, Pair(vehicleNumberItem, vehicleNumberValue))
        }
    }

    /**
     * Shows the end time in the zone's time zone, then updates the remaining-time caption every
     * second. The first tick is immediate because the initial delay is 0. Time comes from NtpClock
     * and is compared with the session's end time.
     */
    private fun startTimer(view: View, sessionDto: Session) {
        val ctx = applicationContext
        if (ctx != null) {
            view.findViewById<TextView>(ViewIds.endTime).text = formatTimeOfDayOrDefault(sessionDto.endTime, ctx, ZoneId.of(sessionDto.zone.timeZone))
            view.findViewById<TextView>(ViewIds.endTime).setTextColor(ContextCompat.getColor(view.context, R.color.textColor))
            view.findViewById<TextView>(ViewIds.timerCaption).setTextColor(ContextCompat.getColor(view.context, R.color.textColor))
            timerSubscription?.dispose()
            // The interval ticks on the io scheduler, but the view is updated on the main thread.
            // Errors are logged with Timber.
            timerSubscription = Observable.interval(0, 1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                val timeText = NtpClock.instance.getCurrentTime().getDestructuredDurationString(ctx, sessionDto.endTime)
                                view.findViewById<TextView>(ViewIds.timerCaption).text = timeText
                            },
                            Timber::e)
            // Added to disposables as well, so the timer also stops when the controller's
            // subscriptions are cleared.
            addDisposable(disposables, timerSubscription)
        }
    }

    /**
     * If the map is not ready yet, it is requested again. A location of exactly 0.0, 0.0 is
     * treated as no location: the map is hidden and the placeholder stays. Otherwise the
     * placeholder is hidden and the camera is centred on a marker titled with the zone name.
     */
    private fun updateMap(session: Session) {
        if (googleMap == null) mapView?.getMapAsync(this)
        val lat = session.zone.location.lat
        val lng = session.zone.location.lng
        if (lat == 0.0 && lng == 0.0) {
            val v = view
            if (v != null) {
                val mapView = v.findViewById<MapView>(R.id.mapView)
                mapView?.visibility = View.INVISIBLE
            }
        } else {
            val v = view
            if (v != null) {
                val placeHolder = v.findViewById<ImageView>(R.id.mapPlaceHolder)
                placeHolder?.visibility = View.INVISIBLE
            }

            val latLng = LatLng(lat, lng)
            googleMap?.moveCamera(CameraUpdateFactory.newLatLng(latLng))
            googleMap?.addMarker(MarkerOptions().position(latLng).title(session.zone.name))
            // The resume and pause pair lets the MapView render the new camera position and marker
            // after moving.
            mapView?.onResume()
            mapView?.onPause()
        }
    }

    /**
     * Adds one fee row per line item. The label depends on the transaction type: initial,
     * extension and early exit wrap it in original, additional or refunded strings. A null type,
     * as used by the header, keeps the plain label.
     */
    private fun addFeeItems(feeList: List<LineItem>, detailsList: MutableList<DetailsView.Item>, currencyCode: String, type: Transaction.TransactionType?, context: Context) {
        for (lineItem in feeList) {
            detailsList.add(DetailsView.Item(DetailsView.ItemType.FEE,
                    Pair(lineItem.displayValue(context).let {
                        when (type) {
                            Transaction.TransactionType.INITIAL -> resources?.getString(R.string.original_line_item, it)
                            Transaction.TransactionType.EXTENSION -> resources?.getString(R.string.additional_line_item, it)
                            Transaction.TransactionType.EARLY_EXIT -> resources?.getString(R.string.refunded_line_item, it)
                            else -> it
                        }
                    },
                            DetailsView.Amount(lineItem.amount, currencyCode))))
        }
    }

    /**
     * Builds the confirmation dialog. Confirm calls stopParking, with rapid taps throttled. The
     * outcome arrives as stopEvent in detailObserver, which uses stopDialog. Cancel only closes
     * the dialog and shows a banner.
     */
    private fun showStopParkingDialog() {
        activity?.let { activity ->
            val alertBuilder = AlertDialog.Builder(activity)
            val alertView = activity.layoutInflater.inflate(R.layout.view_stop_parking_confirmation, view as ViewGroup, false)
            val alertDialog = alertBuilder.setView(alertView).create()
            alertDialog.setCanceledOnTouchOutside(true)

            val confirm: Button = alertView.findViewById(R.id.buttonConfirm)
            val cancel: Button = alertView.findViewById(R.id.buttonCancel)

            addDisposable(disposables, confirm.throttledClicks()
                    .subscribe { viewModel.stopParking() })

            cancel.setOnClickListener {
                alertDialog.dismiss()

                activity.resources.getString(R.string.session_not_stopped).let { msg ->
                    showNotifications(MessageBanner.createInfo(msg))
                }
            }

            stopDialog = alertDialog
            analytics.logEvent("parking_session_active_stop")
            stopDialog?.show()
        }
    }

    /**
     * An active session gets up to three tiles, each gated by a zone setting. SMS alerts also
     * requires non-null user settings. Any other session gets exactly one receipt tile.
     */
    private fun buildCarouselItems(settings: UserSettings?, hasEmail: Boolean, session: Session?): List<DetailPickerAdapter.Item> {

        val items = mutableListOf<DetailPickerAdapter.Item>()
        if (session?.isActive() == true) {
            if (session.zone.settings.extensionsEnabled)
                items.add(DetailPickerAdapter.Item(R.drawable.ic_addtime, getStringSafe(R.string.add_time), "", DetailPickerAdapter.Item.ItemType.ADD_TIME))
            if (session.zone.settings.smsEnabled && settings != null)
                items.add(DetailPickerAdapter.Item(R.drawable.ic_sms_alert, getStringSafe(R.string.sms_alerts), smsTileHelper.describe(settings), DetailPickerAdapter.Item.ItemType.SMS_ALERTS))
            if (session.zone.settings.stopParkingEnabled)
                items.add(DetailPickerAdapter.Item(R.drawable.ic_parking_stop, getStringSafe(R.string.stop_parking), "", DetailPickerAdapter.Item.ItemType.STOP_PARKING))
        } else {
            items.add(createReceiptItem(hasEmail))
        }
        return items.toList()
    }

    /**
     * With an email on file the tile exports receipts. Without one it opens the email setup
     * dialog.
     */
    private fun createReceiptItem(hasEmail: Boolean) =
            if (hasEmail) DetailPickerAdapter.Item(R.drawable.share, getStringSafe(R.string.email_receipt), "", DetailPickerAdapter.Item.ItemType.EXPORT_RECEIPTS)
            else DetailPickerAdapter.Item(R.drawable.email_settings, getStringSafe(R.string.setup_receipts), "", DetailPickerAdapter.Item.ItemType.SET_UP_RECEIPTS)

    /**
     * The entered address returns through onEmailEntered, and the save result through
     * emailUpdateEvent.
     */
    private fun showEmailDialog() {
        activity?.let {
            emailDialog = EmailDialog(it, this)
            emailDialog?.show()
        }
    }

    /**
     * The analytics event is logged even when no activity is available and no dialog is shown.
     */
    private fun showValidationDialog() {
        activity?.let {
            validationDialog = ValidationCodeDialog(it, this)
            validationDialog?.show()
        }
        analytics.logEvent("create_session_validation")

    }

    /**
     * Only a syntactically valid address reaches the view model. Anything else, including null,
     * shows an inline error and keeps the dialog open.
     */
    override fun onEmailEntered(email: String?) {
        if (email != null && email.isValidEmail()) {
            viewModel.submitEmail(email)
        } else {
            emailDialog?.showError(getStringSafe(R.string.error_invalid_email_address))
        }
    }

    /**
     * Only non-null alphanumeric codes are submitted. The result comes back through
     * validationCodeEvent.
     */
    override fun onValidationCodeEntered(code: String?) {
        if (code != null && isAlphanumeric(code)) {
            viewModel.submitValidationCode(code)
        } else {
            validationDialog?.showError(activity?.resources?.getString(R.string.error_invalid_validation_code))
        }
    }

    override fun onEmailNotSent() {
        resources?.getString(R.string.email_not_sent)?.let { showNotifications(MessageBanner.createInfo(it)) }
    }

    override fun onNoCodeValidated() {
        activity?.resources?.getString(R.string.no_code_validated)?.let {
            showNotifications(MessageBanner.createInfo(it))
        }
    }

    /**
     * Maps a server error type string to its matching notification text. Unrecognised types show
     * nothing.
     */
    private fun showQuoteError(errorType: String) {
        return when (errorType) {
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

            else -> {
            }
        }
    }

    companion object Factory {
        /**
         * The bundle keys written here are the ones onViewBound reads. fromActiveSessions defaults
         * to false.
         */
        fun create(parkingId: Long, fromActiveSessions: Boolean = false): HistoryDetailController {
            val args = Bundle().apply {
                putLong("idKey", parkingId)
                putBoolean("FROM_ACTIVE_SESSIONS", fromActiveSessions)
            }
            return HistoryDetailController(args)
        }
    }
}
