/*
 * Shows a parking quote for confirmation, lets the user pick or add a way to pay, and then starts
 * a new parking session or extends an existing one. Bundle arguments written by the Factory decide
 * the mode: a non-zero sessionId means extending. The quote LiveData drives the screen. Its
 * observer binds fees and zone details and preselects a wallet or card into the activity-scoped
 * PaymentSharedViewModel, and that selection in turn recalculates fees for the chosen option. The
 * confirm button leads to processPayment or updateSessionWithPayment. Their observers record
 * analytics, update session alarms, and either close the screen or map server error messages to
 * banners and dialogs. The small PaymentItem subclasses at the end turn each selectable payment
 * source into the PaymentData sent with the request.
 */
package io.parking.core.ui.payments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.textfield.TextInputLayout

import io.parking.core.ViewIds
import io.parking.core.analytics.logErrorEvent
import io.parking.core.analytics.logParkingExtendedEvent
import io.parking.core.analytics.logParkingPurchasedEvent
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.acceptedPaymentMethods
import io.parking.core.data.quote.acceptedPaymentTypes
import io.parking.core.data.quote.allAcceptedOfferPaymentTypes
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.quote.validWallets
import io.parking.core.data.quote.walletFlags
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionAlarmManager
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.User
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.ui.addDisposable
import io.parking.core.ui.throttledClicks
import io.parking.core.ui.action.CheckoutState
import io.parking.core.ui.action.DisplayAppReview
import io.parking.core.ui.action.DisplaySmsPreferences
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.format.formatCurrency
import io.parking.core.ui.format.isAlphanumeric
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.payment.getIcon
import io.parking.core.ui.payment.getDisplayName
import io.parking.core.ui.payment.getFullLabel
import io.parking.core.ui.payment.getTailLabel
import io.parking.core.ui.login.email.UserPreferences
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.fees.FeeView
import io.parking.core.ui.widgets.notification.MessageBanner
import io.parking.core.ui.widgets.notification.NotificationQueue
import io.parking.core.ui.widgets.payment.PaymentItem
import io.parking.core.ui.widgets.payment.PaymentSelector
import io.parking.core.ui.widgets.time.TimeView
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.di.conductor.support.ConductorInjection

import java.util.Locale
import javax.inject.Inject

import com.passportparking.mobile.buffaloroam.R

import org.threeten.bp.OffsetDateTime
import timber.log.Timber

/**
 * Conductor controller, not an AndroidX fragment: the injected view models are available only
 * after ConductorInjection.inject runs in onFirstViewCreated.
 */
class ConfirmPaymentFragment(args: Bundle) : BaseController(args) {
    @Inject
    lateinit var viewModel: CheckoutViewModel
    @Inject
    lateinit var confirmPaymentSharedViewModel: PaymentResultViewModel
    @Inject
    lateinit var operatorPreferences: UserPreferences
    @Inject
    lateinit var mainNavigationEventHandler: AppNavigator
    /**
     * Taken from the host activity in onViewBound, so the selected card, wallet or payment item is
     * shared with other screens in the same activity. Every observer that touches it must be
     * registered after that assignment.
     */
    lateinit var paymentSharedViewModel: PaymentSharedViewModel
    /**
     * True only when a non-zero sessionId argument was passed. It switches fee totals to
     * adjustments, analytics labels, button texts and the confirm path.
     */
    var isExtendingSession: Boolean = false
    /**
     * Set by the validation dialog's cancel button and cleared on each LOADING emission of a
     * validation request, so a success arriving after cancellation does not apply the code.
     */
    private var validationCodeCancelled: Boolean = false
    /**
     * Read from arguments with getLong, which yields 0 when the Factory did not store a session
     * id; 0 is treated as "not extending".
     */
    var sessionId: Long? = null
        private set
    private var addedCardId: Long? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Holds every card from the last successful card load, including card types the quote does not
     * accept; the quote observer checks it to decide whether to show the setup-payment state.
     */
    var cards: List<Card> = listOf()
    /**
     * Becomes true when a successful user load (with skipCache) carries a PayPal id.
     */
    var hasPaypal = false

    override var screenName: String = "create_session_confirm_pay"

    /**
     * Runs on every quote emission: binds the quote to the view, hides the merchant-of-record info
     * unless the flag is exactly true, then either loads the extended session or preselects a
     * payment source. Preselection only happens while paymentItemChanges is still null, so a
     * choice the user already made is never overwritten.
     */
    private val quoteObserver = Observer<Quote> { quote ->
        view?.let { bindQuote(quote, it) }

        if (quote.passportIsMerchantOfRecord != true) {
            view?.findViewById<LinearLayout>(ViewIds.infoMerchantOfRecord)?.visibility = View.GONE
        }

        // When extending, the payment source comes from the existing session through
        // sessionStatusObserver, so wallet/card preselection and the setup-state checks below are
        // skipped.
        if (isExtendingSession) {
            sessionId?.let { viewModel.loadSession(it) }
            return@Observer
        }

        // A missing quote counts as not wallet-only with no valid wallets, which sends the flow to
        // the card branch.
        val walletOnly = viewModel.quote.value?.isWalletOnly ?: false
        val validWallets = viewModel.quote.value?.validWallets ?: listOf()
        if (validWallets.isNotEmpty()) {
            viewModel.wallets.observe(this@ConfirmPaymentFragment,
                Observer<Resource<List<Wallet>?>> { resource ->
                    if (resource?.status == Status.SUCCESS && paymentSharedViewModel.paymentItemChanges.value == null) {
                        // Keeps only wallets the quote lists as valid that are backed by a card or
                        // a PayPal id; the first survivor is selected both as the payment item and
                        // as the selected wallet.
                        val wallets = resource.data?.filter { validWallets.contains(it.id) }
                            ?.filter { it.card != null || it.paypal_id != null }
                        wallets?.firstOrNull()?.let {
                            paymentSharedViewModel.setSelectedItem(WalletPaymentOption(it))
                            paymentSharedViewModel.selectedWallet = it
                        }
                    }
                })
        } else {
            // Card preselection prefers the last used card if its type is accepted. Example: cards
            // visa id 1 and amex id 2, accepted ["visa"], last used 2: the accepted filter leaves
            // [1], the last-used filter leaves nothing, so the fallback picks the first accepted
            // card, id 1.
            viewModel.cards.observe(this, Observer<Resource<List<Card>>> { resource ->
                if (resource?.status == Status.SUCCESS && paymentSharedViewModel.paymentItemChanges.value == null) {
                    // Accepted methods are compared with the card type lowercased with
                    // Locale.ROOT, so matching does not depend on the device language.
                    val accepted = viewModel.quote.value?.acceptedPaymentMethods
                    cards = resource.data ?: listOf()
                    resource.data
                        ?.filter { accepted?.contains(it.type.toLowerCase(Locale.ROOT)) == true }
                        ?.filter { it.id == viewModel.lastUsedCardId || viewModel.lastUsedCardId == null }
                        ?.let { newList ->
                            val card = if (newList.isNullOrEmpty()) {
                                resource.data?.filter {
                                    accepted?.contains(it.type.toLowerCase(Locale.ROOT)) == true
                                }?.firstOrNull()
                            } else {
                                newList.firstOrNull()
                            }
                            card?.let {
                                paymentSharedViewModel.setSelectedItem(CardPaymentOption(it))
                                paymentSharedViewModel.selectCard(it)
                            }
                        }
                }
            })
        }

        // The setup state shows when the quote is wallet-only with no valid wallets, or when cards
        // holds no cards. It hides the selector and new-wallet button and relabels the confirm
        // button to set up a wallet or a payment method; selectedItemObserver restores it once
        // something is selected.
        if ((walletOnly && validWallets.isEmpty()) || cards.isEmpty()) {
            view?.findViewById<PaymentSelector>(ViewIds.paymentSelector)?.visibility = View.GONE
            view?.findViewById<LoadingButton>(ViewIds.confirmButton)
                ?.setButtonText(
                    getStringSafe(if (walletOnly) R.string.setup_wallet else R.string.setup_payment)
                )
            view?.findViewById<View>(ViewIds.newWallet)?.visibility = View.GONE
        }

        // Tapping the selector opens the card form with the current quote's wallet flags, zone id,
        // quote id, accepted methods and valid wallets; the run block makes zoneId and id refer to
        // the quote.
        view?.findViewById<PaymentSelector>(ViewIds.paymentSelector)
            ?.throttledClicks()
            ?.subscribe {
                val allPaymentMethods = viewModel.quote.value?.acceptedPaymentMethods
                val validWallets = viewModel.quote.value?.validWallets ?: listOf()
                analytics.logEvent("create_session_add_payment")
                viewModel.quote.value?.run {
                    mainNavigationEventHandler.openCardForm(
                        false,
                        viewModel.quote.value?.walletFlags ?: listOf(),
                        router,
                        zoneId,
                        id,
                        allPaymentMethods,
                        validWallets,
                        this@ConfirmPaymentFragment
                    )
                }
            }
    }

    /**
     * Fires whenever the shared payment item changes: leaves the setup state (selector visible,
     * confirm label, reload banner hidden) and recalculates fees and end time for the option
     * matching the new item.
     */
    private val selectedItemObserver = Observer<PaymentItem> {
        view?.findViewById<PaymentSelector>(ViewIds.paymentSelector)?.visibility = View.VISIBLE
        view?.findViewById<LoadingButton>(ViewIds.confirmButton)
            ?.setButtonText(getStringSafe(R.string.confirm_payment))
        view?.findViewById<View>(ViewIds.reloadBanner)?.visibility = View.GONE

        // During an extension the payment source is fixed by the session, so the selector's caret
        // is hidden.
        if (isExtendingSession) {
            view?.findViewById<PaymentSelector>(ViewIds.paymentSelector)
                ?.setCaretVisibility(View.GONE)
        }

        it?.let { paymentItem ->
            view?.findViewById<PaymentSelector>(ViewIds.paymentSelector)
                ?.setPaymentItem(paymentItem)
            observeSelectedPayment(paymentItem)
        }
    }

    /**
     * Reacts to the view model's checkout outcome after a session is created. It hands the user id
     * or session id to the shared result view model so the next screen can show an app review or
     * SMS preferences, then closes this screen. Opened from active sessions, it finishes the whole
     * activity; otherwise it pops only this controller.
     */
    private val checkoutStateObserver = Observer<CheckoutState> {
        when (it) {
            is DisplayAppReview -> {
                confirmPaymentSharedViewModel.userId = it.userId
                confirmPaymentSharedViewModel.showResult(true)
            }
            is DisplaySmsPreferences -> {
                confirmPaymentSharedViewModel.sessionId = it.sessionId
                confirmPaymentSharedViewModel.showResult(showSmsPreferences = true)
            }
            else -> confirmPaymentSharedViewModel.showResult()
        }

        if (args.getBoolean("KEY_FROM_ACTIVE_SESSIONS")) {
            activity?.finish()
        } else {
            removeFromRouter()
        }
    }

    /**
     * Used when extending: once the session loads, its card is preselected; if it has none, its
     * wallet is. Loading and error states leave the selection unchanged.
     */
    private val sessionStatusObserver = Observer<Resource<Session?>> { resource ->
        when (resource?.status) {
            Status.SUCCESS -> {
                if (resource.data?.card != null)
                    resource.data?.card?.run {
                        paymentSharedViewModel.setSelectedItem(CardPaymentOption(this))
                        paymentSharedViewModel.selectCard(this)
                    }
                else
                    resource.data?.wallet?.run {
                        paymentSharedViewModel.setSelectedItem(WalletPaymentOption(this))
                        paymentSharedViewModel.selectedWallet = this
                    }

            }
            else -> {
            }
        }
    }

    /**
     * Handles the extension request. On success it refreshes the session alarms, logs the
     * extension using the session's last transaction, publishes a plain result and closes like
     * checkoutStateObserver.
     */
    private val extendSessionObserver = Observer<Resource<Session?>> {
        when (it?.status) {
            Status.SUCCESS -> {
                it.data?.let { session ->
                    // Update alarms for [session]
                    SessionAlarmManager.updateSessionAlarms(session, applicationContext)
                    session.transactions?.lastOrNull()?.let { tx ->
                        logParkingExtendedEvent(analytics, session, tx)
                    }
                }
                confirmPaymentSharedViewModel.showResult()
                if (args.getBoolean("KEY_FROM_ACTIVE_SESSIONS")) {
                    activity?.finish()
                } else {
                    removeFromRouter()
                }
            }
            Status.ERROR -> {
                logErrorEvent(
                    analytics,
                    "extend_session_confirm_pay_error",
                    it
                )
                // A null error code fails the range check and counts as a server error. Example:
                // 409 with message matching QUOTE_EXPIRED shows the expired dialog, 409 with any
                // other message shows the extension-failed banner, and 503 shows the server error.
                if (it.error?.code in 400..499) {
                    if (it.message == PaymentErrorType.QUOTE_EXPIRED.errorType) {
                        showQuoteExpired()
                    } else {
                        showNotification(R.string.error_payment_extension_failed)
                    }
                } else {
                    showServerError()
                }
            }
            else -> Unit
        }
    }

    /**
     * Reads the mode arguments before injection. The fused location client is built from the host
     * activity, so the activity must be attached at this point.
     */
    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        sessionId = args.getLong("sessionId")
        addedCardId = args.getLong("addedCardId")
        // getLong never returns null, so only the 0 check decides the mode.
        isExtendingSession = sessionId != null && sessionId != 0L
        if (isExtendingSession) screenName = "extend_session_confirm"
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity as Activity)

        ConductorInjection.inject(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_confirm_payment, container, false)

    /**
     * Wires every observer for a freshly bound view. The order matters: the shared view model must
     * be fetched before the quote observer is attached, because that observer and the others below
     * read it.
     */
    override fun onViewBound(view: View) {
        super.onViewBound(view)
        val fromActiveSessions = args.getBoolean("KEY_FROM_ACTIVE_SESSIONS", false)

        // Setup toolbar
        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        setupToolbar(toolbar, true, fromActiveSessions = fromActiveSessions)
        // Throws when the controller has no activity, since nothing on this screen can work
        // without the shared selection.
        paymentSharedViewModel = activity?.let {
            ViewModelProviders.of(
                it as FragmentActivity
            ).get(PaymentSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        viewModel.quote.reObserve(this, quoteObserver)
        // A failed or loading user resource leaves hasPaypal unchanged.
        viewModel.user(skipCache = true).observe(this, Observer<Resource<User>> { resource ->
            if (resource.status != Status.SUCCESS) {
                return@Observer
            }
            hasPaypal = resource.data?.paypalId != null
        })

        val quoteId = args.getLong("quote_id")
        // Selects the quote from the arguments and clears the shared selection only when the view
        // model holds no quote or a different one. Example: stored 12, argument 15 selects 15 and
        // resets the selection; stored 15 keeps the current selection across rebinds.
        if (viewModel.selectedQuoteId == null || viewModel.selectedQuoteId != null && viewModel.selectedQuoteId != quoteId) {
            viewModel.selectQuote(args.getLong("quote_id"))
            paymentSharedViewModel.reset()
        }
        viewModel.loadingState.reObserve(this, LoadingStateObserver(view))

        // Assumes selectedCard already has a value whenever true is emitted; the !! throws
        // otherwise. The new card becomes both the selected item and the selected card, and the
        // screen leaves the setup state.
        paymentSharedViewModel.cardSelectionChanged.reObserve(this, Observer {
            // don't update UI if card selection isn't updated
            if (it == false) return@Observer
            paymentSharedViewModel.setSelectedItem(CardPaymentOption(paymentSharedViewModel.selectedCard.value!!))
            paymentSharedViewModel.selectCard(paymentSharedViewModel.selectedCard.value!!)

            view.findViewById<PaymentSelector>(ViewIds.paymentSelector)?.visibility = View.VISIBLE
            view.findViewById<LoadingButton>(ViewIds.confirmButton)
                .setButtonText(getStringSafe(R.string.confirm_payment))
        })

        paymentSharedViewModel.paymentItemChanges.reObserve(this, selectedItemObserver)

        // Confirm taps go through the throttled click stream to PayClickHandler; the subscription
        // is kept in disposables.
        disposables.addDisposable(view.findViewById<LoadingButton>(ViewIds.confirmButton).button?.throttledClicks()
            ?.subscribe(PayClickHandler(this, view)))

        // Location is requested only when fine location is already granted. This screen never asks
        // for the permission, and a null last location is simply not sent.
        if (ContextCompat.checkSelfPermission(
                activity as Context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            == PackageManager.PERMISSION_GRANTED
        ) {
            fusedLocationClient.lastLocation
                .addOnSuccessListener(OnSuccessListener<Location?> { location -> // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        viewModel.setLocation(location)
                    }
                })
        }

        view.findViewById<AlphaButton>(ViewIds.redeemButton)
            .setOnClickListener { showValidationCodeDialog() }
        // Setting SMS from the arguments defaults to false when the Factory stored no
        // zoneSmsEnabled value.
        viewModel.checkoutState.reObserve(this, checkoutStateObserver)
        viewModel.setSmsEnabled(args.getBoolean("zoneSmsEnabled"))
        viewModel.session.reObserve(this, sessionStatusObserver)
        // Asks for the card with the stored added-card id and selects it only if nothing is
        // selected yet; data is used on ERROR too, in case the resource still carries a card.
        addedCardId?.let {
            viewModel.getCard(it)
                .observe(this, Observer<Resource<Card?>> { resource ->
                    if (resource.status == Status.SUCCESS || resource.status == Status.ERROR) {
                        if (paymentSharedViewModel.selectedItem == null) {
                            resource.data?.run {
                                paymentSharedViewModel.setSelectedItem(
                                    CardPaymentOption(
                                        this
                                    )
                                )
                                paymentSharedViewModel.selectCard(this)
                            }
                        }
                    }
                })
        }
    }

    /**
     * Submits a validation code and drives the dialog from the returned resource. LOADING locks
     * the dialog against outside taps and swaps the button for the spinner; ERROR reverts that and
     * shows an invalid-code error. SUCCESS switches to the returned quote and stores the code in
     * the view model, where processPayment can later use it as the payment source.
     */
    private fun observeValidationCode(
        validationCode: String,
        validationCodeDialog: AlertDialog,
        activity: Activity,
        validationTextInputLayout: TextInputLayout,
        confirmButton: Button,
        loadingIndicator: ProgressBar
    ) {
        viewModel.addValidationCode(validationCode)
            .observe(this, Observer<Resource<Quote>> { resource ->
                when (resource?.status) {
                    Status.SUCCESS -> {
                        // Skips applying the code if the user pressed cancel after the request's
                        // last LOADING emission.
                        if (!validationCodeCancelled) {
                            resource.data?.let { quote ->
                                viewModel.selectQuote(quote.id)
                                viewModel.validationCode = validationCode
                                validationCodeDialog.dismiss()
                                val validationSuccessBanner =
                                    MessageBanner.factory.createSuccess(
                                        activity.resources.getString(
                                            R.string.code_is_valid, validationCode
                                        )
                                    )
                                val queue = NotificationQueue(activity)
                                queue.add(validationSuccessBanner)
                                queue.show()
                            }
                        }
                    }
                    Status.ERROR -> {
                        loadingIndicator.visibility = View.INVISIBLE
                        confirmButton.visibility = View.VISIBLE
                        validationTextInputLayout.error =
                            activity.resources.getString(R.string.error_invalid_validation_code)
                    }
                    Status.LOADING -> {
                        validationCodeDialog.setCanceledOnTouchOutside(false)
                        loadingIndicator.visibility = View.VISIBLE
                        confirmButton.visibility = View.INVISIBLE
                        validationCodeCancelled = false
                    }
                    else -> Unit
                }

            })
    }

    /**
     * Adds a second observer on the view model's session payment; processPayment attaches it for
     * 4xx errors whose message matches no known type. It acts once: after a success (or a null
     * session, which shows the failure banner) or an error, removeObservers drops every observer
     * this controller has on that LiveData.
     */
    private fun observeSessionPayment() {
        val sessionPayment = viewModel.sessionPayment
        sessionPayment.observe(this, Observer<Resource<Session?>> {
            when (it.status) {
                Status.SUCCESS -> {
                    val session = it.data
                    if (session == null) {
                        showNotification(PaymentErrorType.PAYMENT_FAILED.errorString)
                        return@Observer
                    }

                    logParkingPurchasedEvent(analytics, session)
                    // Remembers the paid card so the next checkout preselects it; a wallet or
                    // PayPal session passes null.
                    viewModel.setLastUsedCard(session.card?.id)

                    SessionAlarmManager.updateSessionAlarms(session, applicationContext)

                    paymentSharedViewModel.reset()

                    viewModel.setSessionId(session.id)
                    sessionPayment.removeObservers(this)
                }
                Status.ERROR -> {
                    showNotification(PaymentErrorType.PAYMENT_FAILED.errorString)
                    sessionPayment.removeObservers(this)
                }
                else -> Unit
            }
        })
    }

    /**
     * Entry point for confirm taps. Extension uses the already loaded session and does nothing
     * until it has loaded. A new session needs a loaded quote.
     */
    fun onConfirmClickedFor(view: View) {
        if (isExtendingSession) {
            analytics.logEvent("extend_session_confirm_pay")
            sessionId?.let {
                viewModel.session.value?.data?.let { session -> updateSessionWithPayment(session) }
            }
        } else {
            viewModel.quote.value?.let {
                // A zero total on the first payment option pays even with no selected item;
                // processPayment then falls back to a validation code or a plain start.
                if (it.paymentOptions?.firstOrNull()?.total == 0f)
                    processPayment(view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem)
                else if (view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem == null) {
                    analytics.logEvent("create_session_confirm_payment_required")
                    val errorBanner =
                        MessageBanner.factory.createError(resources?.getString(R.string.error_payment_type_required) ?: "")
                    showNotifications(errorBanner)
                } else {
                    processPayment(view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem)
                }
            }
        }
    }

/**
 * Maps the quote's accepted payment types (from offers when wallet-only) to localized labels,
 * dropping any type that is not credit card or PayPal. Example: ["credit_card", "offer"] gives
 * only the credit-card label. navigateToPaymentMethodFor compares titles against these same
 * strings.
 */
fun getPaymentTypeLabelsFor(walletOnly: Boolean): List<String> {
    return if (walletOnly) {
        viewModel.quote.value?.allAcceptedOfferPaymentTypes?.mapNotNull {
            when (it) {
                PaymentOption.PaymentMethodTypes.CREDIT_CARD.name.toLowerCase(Locale.ROOT) -> getStringSafe(
                    R.string.credit_card
                )
                PaymentOption.PaymentMethodTypes.PAYPAL.name.toLowerCase(Locale.ROOT) -> getStringSafe(
                    R.string.paypal
                )
                else -> null
            }
        }?.toList() ?: listOf()
    } else {
        viewModel.quote.value?.acceptedPaymentTypes?.mapNotNull {
            when (it) {
                PaymentOption.PaymentMethodTypes.CREDIT_CARD.name.toLowerCase(Locale.ROOT) -> getStringSafe(
                    R.string.credit_card
                )
                PaymentOption.PaymentMethodTypes.PAYPAL.name.toLowerCase(Locale.ROOT) -> getStringSafe(R.string.paypal)
                else -> null
            }
        }?.toList() ?: listOf()
    }
}

/**
 * The title is compared to the localized labels built in getPaymentTypeLabelsFor, so it must come
 * from there. Any other title does nothing.
 */
fun navigateToPaymentMethodFor(title: String, fromPurchaseWallet: Boolean) {
    if (title == getStringSafe(R.string.credit_card)) {
        mainNavigationEventHandler.openAddCardForm(router, viewModel.selectedQuoteId, fromPurchaseWallet)
    } else if (title == getStringSafe(R.string.paypal)) {
        mainNavigationEventHandler.openPaypal(router, viewModel.selectedQuoteId, fromPurchaseWallet)
    }
}

/**
 * Inflates the validation dialog with the controller's view as parent only for layout parameters,
 * since it is not attached to it. The dialog must already exist before its buttons are wired.
 */
private fun showValidationCodeDialog() {
    activity?.let { activity ->
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(
            R.layout.view_validation_code_entry,
            view as ViewGroup,
            false
        )
        builder.setView(dialogView)

        // Create the AlertDialog
        val validationCodeDialog = builder.create()
        validationCodeDialog.show()
        analytics.logEvent("create_session_validation")
        setupValidationDialog(dialogView, validationCodeDialog, activity)
    }

}

/**
 * Finds the dialog's input, buttons, clear icon and spinner by their ids and hands them to
 * bindValidationViews.
 */
private fun setupValidationDialog(
    dialogView: View,
    validationCodeDialog: AlertDialog,
    activity: Activity
) {
    val validationEditText =
        dialogView.findViewById<EditText>(R.id.validationCodeEditText)
    val validationTextInputLayout =
        dialogView.findViewById<TextInputLayout>(R.id.validationTextInputLayout)
    val confirmButton = dialogView.findViewById<Button>(R.id.buttonConfirm)
    val cancelButton = dialogView.findViewById<Button>(R.id.buttonCancel)
    val clearButton = dialogView.findViewById<ImageView>(R.id.clearButton)
    val loadingIndicator = dialogView.findViewById<ProgressBar>(R.id.progressBar)

    bindValidationViews(
        validationEditText,
        validationTextInputLayout,
        clearButton,
        confirmButton,
        activity,
        validationCodeDialog,
        cancelButton,
        loadingIndicator
    )
}

/**
 * Typing clears the input error and the clear icon empties the field. Cancel marks the code as
 * cancelled and shows a banner saying no code was validated.
 */
private fun bindValidationViews(
    validationEditText: EditText,
    validationTextInputLayout: TextInputLayout,
    clearButton: ImageView,
    confirmButton: Button,
    activity: Activity,
    validationCodeDialog: AlertDialog,
    cancelButton: Button,
    loadingIndicator: ProgressBar
) {
    validationEditText.addTextChangedListener(
        ErrorClearingWatcher(
            validationTextInputLayout
        )
    )
    clearButton.setOnClickListener(
        ClearInputClickListener(
            validationEditText,
            validationTextInputLayout
        )
    )
    cancelButton.setOnClickListener {
        validationCodeCancelled = true
        validationCodeDialog.dismiss()
        val cancellationBanner =
            MessageBanner.factory.createSuccess(activity.resources.getString(R.string.no_code_validated))
        val queue = NotificationQueue(activity)
        queue.add(cancellationBanner)
        queue.show()
    }
    // Re-enables dismissal by outside taps on each attempt; LOADING turns it off again while the
    // request runs. Codes that fail isAlphanumeric get an error right away without a request.
    disposables.addDisposable(
        confirmButton.throttledClicks().subscribe {
            validationCodeDialog.setCanceledOnTouchOutside(true)
            val validationCode = validationEditText.text.toString()
            if (isAlphanumeric(validationCode))
                observeValidationCode(
                    validationCode,
                    validationCodeDialog,
                    activity,
                    validationTextInputLayout,
                    confirmButton,
                    loadingIndicator
                )
            else {
                setTextInputError(
                    validationTextInputLayout,
                    activity.resources.getString(R.string.error_invalid_validation_code)
                )
                loadingIndicator.visibility = View.INVISIBLE
                confirmButton.visibility = View.VISIBLE
            }
        })
}

/**
 * Fills the wallet reload dialog with the wallet name and a confirm label for extending or
 * starting parking. Confirm logs, runs the action and only then dismisses; cancel logs and
 * dismisses without running it.
 */
private fun setupWalletReloadDialog(
    walletName: String,
    dialogView: View,
    walletReloadAlert: AlertDialog,
    action: () -> Unit
) {
    val confirmButton = dialogView.findViewById<Button>(R.id.buttonConfirm)
    val cancelButton = dialogView.findViewById<Button>(R.id.buttonCancel)
    val message = dialogView.findViewById<TextView>(R.id.walletReloadMessage)

    val confirmEventLabel = if (isExtendingSession) "extend_session_wallet_reload_confirm"
    else "create_session_wallet_reload_confirm"
    val cancelEventLabel = if (isExtendingSession) "extend_session_wallet_reload_cancel"
    else "create_session_wallet_reload_cancel"
    val confirmBtnLabel = if (isExtendingSession) resources?.getString(R.string.extend)
    else resources?.getString(R.string.start_parking)

    message.text = resources?.getString(R.string.wallet_reload_message, walletName)
    confirmButton.text = confirmBtnLabel
    confirmButton.setOnClickListener {
        analytics.logEvent(confirmEventLabel)
        action.invoke()
        walletReloadAlert.dismiss()
    }
    cancelButton.setOnClickListener {
        analytics.logEvent(cancelEventLabel)
        walletReloadAlert.dismiss()
    }
}

/**
 * Binds the quote's first payment option. When extending, the amount shown is adjustments instead
 * of total, and the fee view is updated only when both items and amount exist.
 */
private fun bindQuote(quote: Quote, view: View) {
    val fees = quote.paymentOptions?.firstOrNull()?.items
    val total = if (isExtendingSession)
        quote.paymentOptions?.firstOrNull()?.adjustments
    else quote.paymentOptions?.firstOrNull()?.total

    if (fees != null && total != null)
        view.findViewById<FeeView>(ViewIds.feeView)?.setFeesWithTotal(
            quote.currency,
            fees, total
        )

    view.findViewById<TimeView>(ViewIds.timeView)?.setZoneNameLabel(
        view.resources.getString(
            R.string.zone_label, operatorPreferences.zoneTerm(view.context),
            view.resources.getString(R.string.name)
        )
    )
    // Zone name, zone number and space-or-plate arguments are required; the Factory always writes
    // them, so a missing one means the controller was built some other way and binding throws
    // IllegalArgumentException.
    view.findViewById<TimeView>(ViewIds.timeView)
        ?.setZoneName(
            args.getString("zoneName") ?: throw IllegalArgumentException("Zone name should not be null")
        )
    view.findViewById<TimeView>(ViewIds.timeView)?.setZoneNumberLabel(
        view.resources.getString(
            R.string.zone_label,
            operatorPreferences.zoneTerm(view.context),
            view.resources.getString(R.string.number)
        )
    )
    view.findViewById<TimeView>(ViewIds.timeView)
        ?.setZoneNumber(
            args.getString("zoneNumber") ?: throw IllegalArgumentException("Zone number should not be null")
        )
    // The last row is labelled as a space when the quote has a space id, otherwise as a vehicle.
    if (quote.spaceId != null) {
        view.findViewById<TimeView>(ViewIds.timeView)
            ?.setSpaceOrLPNlabel(view.resources.getString(R.string.space))
    } else {
        view.findViewById<TimeView>(ViewIds.timeView)?.setSpaceOrLPNlabel(
            view.resources.getString(R.string.vehicle)
        )
    }
    view.findViewById<TimeView>(ViewIds.timeView)
        ?.setSpaceOrLPN(args.getString("spaceOrLPN") ?: throw IllegalArgumentException("Space or LPN should not be null"))
    view.findViewById<TimeView>(ViewIds.timeView)?.setTimezone(quote.timezone)
    view.findViewById<TimeView>(ViewIds.timeView)?.setEndTime(quote.endTime)

    bindNewWalletButton(quote, view)
}

/**
 * The new-wallet button is active only when the quote accepts "offer"; a tap before a quote is
 * selected does nothing.
 */
private fun bindNewWalletButton(quote: Quote, view: View) {
    if (quote.acceptedPaymentMethods?.contains("offer") == true) {
        view.findViewById<View>(ViewIds.newWallet).setOnClickListener {
            viewModel.selectedQuoteId?.let { quoteId ->
                mainNavigationEventHandler.openWalletForm(
                    router,
                    quoteId,
                    this
                )
            }
        }
    } else {
        view.findViewById<View>(ViewIds.newWallet).apply { visibility = View.GONE }
    }
}

private fun setTextInputError(validationTextInputLayout: TextInputLayout, error: String) {
    validationTextInputLayout.error = error
}

/**
 * The host activity must be an AppCompatActivity or the cast throws. The action runs when OK is
 * pressed.
 */
private fun showErrorDialog(title: String, message: String, action: () -> Unit) {
    val context = activity as AppCompatActivity
    val alertBuilder = AlertDialog.Builder(context)
    alertBuilder.setTitle(title)
    alertBuilder.setMessage(message)
    alertBuilder.setPositiveButton(R.string.ok, DialogConfirmListener {
        action.invoke()
    })
    alertBuilder.create().apply { show() }
}

/**
 * Logs the alert shown with a label for extending or creating, wires the buttons, then shows the
 * dialog. Nothing happens without an attached activity.
 */
fun showWalletReloadAlertFor(walletName: String, action: () -> Unit) {
    activity?.let { activity ->
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(
            R.layout.view_wallet_reload_alert,
            view as ViewGroup,
            false
        )
        builder.setView(dialogView)

        // Create the AlertDialog
        val walletReloadAlert = builder.create()
        val analyticEventLabel =
            if (isExtendingSession) "extend_session_wallet_reload_alert"
            else "create_session_wallet_reload_alert"
        analytics.logEvent(analyticEventLabel)
        setupWalletReloadDialog(walletName, dialogView, walletReloadAlert, action)
        walletReloadAlert.show()
    }
}

/**
 * Starts a new session and maps its result. On success it logs the purchase, remembers the card,
 * updates alarms, clears the shared selection and hands the session id to the view model, which
 * then drives checkoutStateObserver.
 */
private fun processPayment(paymentItem: PaymentItem?) {
    // Pay with the selected item, else with the validation code, else without either
    val sessionPayment = paymentItem?.let { viewModel.startSessionWithPayment(it) }
        ?: viewModel.validationCode?.let { viewModel.startSessionWithCode(it) }
        ?: viewModel.startSession()
    sessionPayment.observe(this, Observer<Resource<Session?>> { resource ->
        when (resource?.status) {
            Status.SUCCESS -> {
                resource.data?.let { session ->
                    logParkingPurchasedEvent(analytics, session)
                    viewModel.setLastUsedCard(session.card?.id)

                    SessionAlarmManager.updateSessionAlarms(session, applicationContext)
                    paymentSharedViewModel.reset()
                    viewModel.setSessionId(session.id)
                }
            }
            Status.ERROR -> {
                Timber.d("Create session confirm pay error: ${resource.message}")
                logErrorEvent(analytics, "create_session_confirm_pay_error", resource)
                // Only a 4xx code with a known message gets a specific banner or the expired
                // dialog. Other 4xx messages fall through to observeSessionPayment, and null or
                // non-4xx codes show the server error.
                if (resource.error?.code in 400..499)
                    when (resource.message) {
                        PaymentErrorType.AUTO_RECHARGE.errorType -> {
                            showNotification(PaymentErrorType.AUTO_RECHARGE.errorString)
                        }
                        PaymentErrorType.CARD_DECLINED.errorType -> {
                            showNotification(PaymentErrorType.CARD_DECLINED.errorString)
                        }
                        PaymentErrorType.DUPLICATE_TRANSACTION.errorType -> {
                            showNotification(PaymentErrorType.DUPLICATE_TRANSACTION.errorString)
                        }
                        PaymentErrorType.INVALID_CARD_ADDRESS.errorType -> {
                            showNotification(PaymentErrorType.INVALID_CARD_ADDRESS.errorString)
                        }
                        PaymentErrorType.INVALID_EXPIRATION_DATE.errorType -> {
                            showNotification(PaymentErrorType.INVALID_EXPIRATION_DATE.errorString)
                        }
                        PaymentErrorType.INVALID_CARD_NUMBER.errorType -> {
                            showNotification(PaymentErrorType.INVALID_CARD_NUMBER.errorString)
                        }
                        PaymentErrorType.INVALID_CARD_TYPE.errorType -> {
                            showNotification(PaymentErrorType.INVALID_CARD_TYPE.errorString)
                        }
                        PaymentErrorType.REPARK_LOCKOUT.errorType -> {
                            showNotification(PaymentErrorType.REPARK_LOCKOUT.errorString)
                        }
                        PaymentErrorType.QUOTE_EXPIRED.errorType -> {
                            showQuoteExpired()
                        }
                        else -> observeSessionPayment()
                    } else showServerError()
            }
            else -> Unit
        }
    })
}

/**
 * Checks the session's first transaction: a zero total means the session cannot be extended.
 * Without a selected payment item the user is asked for one; otherwise the extension request
 * starts and extendSessionObserver handles the result.
 */
private fun updateSessionWithPayment(session: Session) {
    session.transactions?.firstOrNull()?.let { transaction ->
        if (transaction.total == 0f) {
            showNotifications(
                MessageBanner.factory.createError(
                    resources?.getString(R.string.extension_unavailable) ?: ""
                )
            )
        } else if (view?.findViewById<PaymentSelector>(ViewIds.paymentSelector)?.paymentItem == null) {
            analytics.logEvent("create_session_confirm_payment_required")
            showNotifications(
                MessageBanner.factory.createError(
                    resources?.getString(R.string.error_payment_type_required) ?: ""
                )
            )
        } else {
            viewModel.extendSession(sessionId)
                .observe(this@ConfirmPaymentFragment, extendSessionObserver)
        }
    }
}

/**
 * Matches the selected item to one of the quote's payment options; with no match nothing changes
 * and only a debug line is logged.
 */
private fun observeSelectedPayment(it: PaymentItem) {
    val quote = viewModel.quote.value
    val selectedOption = viewModel.findPaymentOption(it, quote?.paymentOptions)

    selectedOption?.let { option ->
        view?.let { view ->
            quote?.let { quote ->
                updateFeeAndTime(
                    option,
                    quote.timezone,
                    quote.endTime,
                    quote.currency,
                    view
                )
            }
        }
    } ?: Timber.d("No matching quote option ${it.getType()} for quote: $quote")
}

/**
 * Unlike bindQuote, this always shows the option's total, and the fee and time views must exist
 * because their lookups are not null-safe.
 */
private fun updateFeeAndTime(
    selectedOption: PaymentOption,
    timezone: String?,
    endTime: OffsetDateTime?,
    currency: String,
    view: View
) {
    val fees = selectedOption.items
    val total = selectedOption.total
    view.findViewById<FeeView>(ViewIds.feeView).setFeesWithTotal(
        currency,
        fees,
        total
    )
    view.findViewById<TimeView>(ViewIds.timeView).setTimezone(timezone)
    view.findViewById<TimeView>(ViewIds.timeView).setEndTime(endTime)
}


/**
 * Builds the argument bundle. Nullable values are stored only when present, so readers get
 * getLong's 0 or getBoolean's false for missing ones; those defaults decide extension mode and
 * SMS.
 */
companion object Factory {
    fun newInstance(
        zoneName: String,
        zoneNumber: String,
        spaceOrLPN: String,
        quoteId: Long,
        sessionId: Long?,
        isQuickPark: Boolean,
        zoneSmsEnabled: Boolean?,
        fromActiveSessions: Boolean,
        addedCardId: Long?
    ): ConfirmPaymentFragment {
        return ConfirmPaymentFragment(Bundle().apply {
            putLong("quote_id", quoteId)
            putString("zoneName", zoneName)
            putString("spaceOrLPN", spaceOrLPN)
            putString("zoneNumber", zoneNumber)
            putBoolean("isQuickPark", isQuickPark)
            putBoolean("KEY_FROM_ACTIVE_SESSIONS", fromActiveSessions)
            zoneSmsEnabled?.let { putBoolean("zoneSmsEnabled", it) }
            sessionId?.let { putLong("sessionId", it) }
            addedCardId?.let { putLong("addedCardId", it) }
        })
    }
}

/**
 * Quick park closes only this screen. Otherwise the shared result view model is told the quote
 * expired and is given the current quote before closing, so the previous screen can react. Nothing
 * is shown if resources are unavailable.
 */
private fun showQuoteExpired() {
    val headerMessage = resources?.getString(R.string.quote_expired)
    val description = resources?.getString(R.string.error_payment_quote_expired)

    if (headerMessage != null && description != null) {
        if (args.getBoolean("isQuickPark")) {
            showErrorDialog(headerMessage, description) {
                removeFromRouter()
            }
        } else {
            showErrorDialog(headerMessage, description) {
                confirmPaymentSharedViewModel.showQuoteExpired()
                confirmPaymentSharedViewModel.quote = viewModel.quote.value
                removeFromRouter()
            }
        }
    }
}

/**
 * errorType is compared for exact equality with the server message; errorString is the banner text
 * resource. PAYMENT_FAILED is used directly by observeSessionPayment rather than matched.
 */
enum class PaymentErrorType(val errorType: String, val errorString: Int) {
    AUTO_RECHARGE("Auto recharge disabled", R.string.error_payment_auto_recharge_disabled),
    CARD_DECLINED("Card declined", R.string.error_payment_card_declined),
    DUPLICATE_TRANSACTION("Duplicate transaction", R.string.error_payment_duplicate_transaction),
    INVALID_CARD_ADDRESS("Invalid card address", R.string.error_payment_invalid_card_address),
    INVALID_EXPIRATION_DATE("Invalid card expiration date", R.string.error_payment_invalid_card_expiration_date),
    INVALID_CARD_NUMBER("Invalid card number", R.string.error_payment_invalid_card_number),
    INVALID_CARD_TYPE("Invalid card type", R.string.error_payment_invalid_card_type),
    QUOTE_EXPIRED("Quote Expired", R.string.error_payment_quote_expired),
    REPARK_LOCKOUT("Repark lockout", R.string.error_payment_repark_lockout),
    PAYMENT_FAILED("", R.string.error_payment_failed)
}

/**
 * A saved card as a payment item. It has no offer, so the offer id is -1, and payment data carries
 * the card id and its type lowercased with Locale.ROOT.
 */
class CardPaymentOption(val card: Card) : PaymentItem() {
    override fun getOfferId(): Long {
        return -1
    }

    override fun getType(): PaymentItemType = PaymentItemType.CARD

    /**
     * Short, normal and long selector labels come from the card's display name, tail label and
     * full label.
     */
    override fun getLabel(displayType: PaymentSelector.DisplayType, context: Context): String =
        when (displayType) {
            PaymentSelector.DisplayType.SHORT -> card.getDisplayName()
            PaymentSelector.DisplayType.NORMAL -> card.getTailLabel()
            PaymentSelector.DisplayType.LONG -> card.getFullLabel(context)
        }

    override fun getBalanceText(context: Context): String? = ""

    override fun getIcon(context: Context): Drawable? = card.getIcon(context)

    override fun toPaymentData() = SessionRepository.PaymentData(
        SessionRepository.SessionPaymentType.CARD,
        card.id,
        card.type.toLowerCase(Locale.ROOT),
        null,
        null
    )
}

/**
 * A wallet being bought during checkout: the offer id comes from the purchase data, and the whole
 * purchase travels in the payment data instead of an id.
 */
class NewWalletPaymentOption(private val walletPurchase: WalletPurchaseData) : PaymentItem() {
    override fun getOfferId(): Long {
        return walletPurchase.offerId
    }

    override fun getType(): PaymentItemType = PaymentItemType.NEW_WALLET

    override fun getLabel(displayType: PaymentSelector.DisplayType,  context: Context): String {
        return walletPurchase.title
    }

    override fun getIcon(context: Context): Drawable? {
        return context.getDrawable(R.drawable.ic_offer)
    }

    override fun getBalanceText(context: Context): String? {
        return formatCurrency(walletPurchase.balance, walletPurchase.currency, context)
    }

    override fun toPaymentData() =
        SessionRepository.PaymentData(SessionRepository.SessionPaymentType.NEW_WALLET, null, null, null, walletPurchase)
}

/**
 * PayPal as a payment item: fixed label and icon, offer id -1, and payment data carrying only the
 * PayPal type.
 */
class PayPalPaymentOption(id: Long) : PaymentItem() {

    override fun getOfferId(): Long {
        return -1
    }

    override fun getType(): PaymentItemType = PaymentItemType.PAYPAL

    override fun getLabel(displayType: PaymentSelector.DisplayType,  context: Context) = context.getString(R.string.paypal)

    override fun getBalanceText(context: Context): String? = ""

    override fun getIcon(context: Context): Drawable? {
        return context.getDrawable(R.drawable.ic_paypal)
    }

    override fun toPaymentData() =
        SessionRepository.PaymentData(SessionRepository.SessionPaymentType.PAYPAL, null, null, null, null)
}

/**
 * An existing wallet: labelled with its offer name, with the balance formatted in the offer's
 * currency, and paid by wallet id with method "wallet".
 */
class WalletPaymentOption(val wallet: Wallet) : PaymentItem() {
    override fun getOfferId(): Long {
        return -1
    }

    override fun getType(): PaymentItemType = PaymentItemType.WALLET

    override fun getLabel(displayType: PaymentSelector.DisplayType, context: Context): String {
        return wallet.offer.name
    }

    override fun getIcon(context: Context): Drawable? {
        return context.getDrawable(R.drawable.ic_offer)
    }

    override fun getBalanceText(context: Context): String? {
        return formatCurrency(wallet.balance, wallet.offer.currency, context)
    }

    override fun toPaymentData(): SessionRepository.PaymentData {
        return SessionRepository.PaymentData(
            SessionRepository.SessionPaymentType.WALLET,
            null,
            "wallet".toLowerCase(Locale.ROOT),
            wallet.id,
            null
        )
    }
}
}
