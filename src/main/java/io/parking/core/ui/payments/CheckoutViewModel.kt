/*
 * Holds the state of one checkout. selectQuote feeds a chain of switchMaps from quote id to quote
 * to cards, and loadSession feeds the session stream. The start and extend calls read quote.value,
 * which a switchMap result fills only while something observes it, so they work only after a
 * screen has received a quote. Each of those calls maps the repository result through a function
 * that mirrors its status into loadingState. sessionPayment, getRechargeCount and
 * findPaymentOption derive payment details from the current quote, and the PromptCoordinator
 * receives session or card ids and publishes checkoutState.
 */
package io.parking.core.ui.payments

import android.location.Location
import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.getWalletOption
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.ui.action.CheckoutState
import io.parking.core.ui.action.PromptCoordinator
import io.parking.core.ui.widgets.payment.PaymentItem
import java.util.Locale

/**
 * Checkout state for one quote: selecting a quote id drives the quote stream, and a non-null quote
 * in turn triggers the card load.
 */
class CheckoutViewModel(
    private val quoteRepository: QuoteRepository,
    private val cardRepository: CardRepository,
    private val sessionRepository: SessionRepository,
    private val walletRepository: WalletRepository,
    private val userRepository: UserRepository,
    private val settingsProvider: UserSettingsProvider,
    private val afterSessionCreatedCoordinator: PromptCoordinator
) : ViewModel() {
    /**
     * Starts at false, but postValue applies it on a later main-thread pass, so a value read right
     * after construction can still be unset.
     */
    @get:JvmName("loadingStateLiveData") val loadingState = MutableLiveData<Boolean>().apply { postValue(false) }
    /**
     * Read directly only by addValidationCode; everything else follows it through the quote
     * switchMap.
     */
    private val quoteId = MutableLiveData<Long>()
    /**
     * Kept beside quoteId because postValue delays quoteId.value; getSelectedQuoteId returns the
     * new id at once.
     */
    @get:JvmName("selectedQuote") var selectedQuoteId: Long? = null
        private set
    /**
     * Set only by loadSession, and the session stream emits nothing until that happens.
     */
    private val sessionId = MutableLiveData<Long>()
    /**
     * The JvmName on each getter here keeps the property accessor from clashing on the JVM with
     * the explicit function of the same name further down, such as getSession, getQuote and
     * getCards.
     */
    @get:JvmName("sessionLiveData") val session: LiveData<Resource<Session>> =
        Transformations.switchMap(sessionId) { sessionRepository.get(it) }
    /**
     * A null id gives an absent source, so observers receive nothing rather than a stale quote.
     */
    @get:JvmName("quoteLiveData") val quote: LiveData<Quote> = Transformations.switchMap(quoteId) {
        if (it == null) {
            AbsentLiveData.create()
        } else {
            quoteRepository.getQuote(it)
        }
    }
    /**
     * Cards are fetched again each time the quote stream emits a non-null quote; before that no
     * card data is emitted.
     */
    @get:JvmName("cardsLiveData") val cards: LiveData<Resource<List<Card>>> = Transformations.switchMap(quote) {
        if (it == null) {
            AbsentLiveData.create()
        } else {
            cardRepository.getAll()
        }
    }
    /**
     * Both accessors are renamed because getValidationCode and setValidationCode below already
     * take the default JVM names.
     */
    @get:JvmName("validationCodeValue") @set:JvmName("validationCodeValue") var validationCode: String? = null
    /**
     * Only setLocation writes this, always with a non-null value, so once set it is never cleared.
     */
    private var location: Location? = null

    /**
     * Delegates on every read, so observers attach to the coordinator's own LiveData.
     */
    val checkoutState: LiveData<CheckoutState>
        get() = afterSessionCreatedCoordinator.state

    val wallets: LiveData<Resource<List<Wallet>>>
        get() = walletRepository.wallets
    /**
     * Not stored here: this reads UserSettingsProvider.lastUsedCard, the same setting that
     * setLastUsedCard writes.
     */
    val lastUsedCardId: Long?
        get() = settingsProvider.lastUsedCard

    /**
     * Because it uses postValue, this can be called from a background thread; the quote and card
     * streams then update on a later main-thread pass.
     */
    fun selectQuote(quoteId: Long) {
        selectedQuoteId = quoteId
        this.quoteId.postValue(quoteId)
    }

    fun setSmsEnabled(enabled: Boolean) {
        afterSessionCreatedCoordinator.setEnabled(enabled)
    }

    fun setLocation(location: Location) {
        this.location = location
    }

    /**
     * The session just paid for: loaded, and handed to the coordinator, which then publishes the
     * follow-up [checkoutState].
     */
    fun setSessionId(sessionId: Long) {
        loadSession(sessionId)
        afterSessionCreatedCoordinator.setTimestamp(sessionId)
    }

    fun loadSession(sessionId: Long) {
        // Uses setValue, so unlike selectQuote this must be called on the main thread and takes
        // effect immediately.
        this.sessionId.value = sessionId
    }

    fun setValidationCode(validationCode: String?) {
        this.validationCode = validationCode
    }

    fun getSession(): LiveData<Resource<Session>> {
        return session
    }

    fun getQuote(): LiveData<Quote> {
        return quote
    }

    fun getSelectedQuoteId(): Long? {
        return selectedQuoteId
    }

    fun getValidationCode(): String? {
        return validationCode
    }

    fun getLoadingState(): MutableLiveData<Boolean> {
        return loadingState
    }

    fun getCards(): LiveData<Resource<List<Card>>> {
        return cards
    }

    /**
     * Goes straight to the repository and does not depend on the selected quote.
     */
    fun getCard(cardId: Long): LiveData<Resource<Card>> {
        return cardRepository.getCardById(cardId)
    }

    fun startSession(): LiveData<Resource<Session>> {
        // Uses the last quote emitted to an observer; if none has arrived yet, no session is
        // started and an absent source is returned. A missing location sends null coordinates.
        return quote.value?.let { quote ->
            Transformations.map(sessionRepository.startSession(quote.id,
                location?.run { latitude }, location?.run { longitude }),
                updateLoading(loadingState))
        } ?: AbsentLiveData.create()
    }

    fun user(skipCache: Boolean): LiveData<Resource<User>> {
        return userRepository.load(skipCache)
    }

    /**
     * Works like startSession, but also sends the chosen method converted by toPaymentData; the
     * same quote and location rules apply.
     */
    fun startSessionWithPayment(paymentItem: PaymentItem): LiveData<Resource<Session>> {
        return quote.value?.let { quote ->
            Transformations.map(sessionRepository.startSession(quote.id, paymentItem.toPaymentData(),
                location?.run { latitude }, location?.run { longitude }), updateLoading(
                loadingState))
        } ?: AbsentLiveData.create()
    }

    /**
     * Hands the card id to the same setTimestamp that setSessionId uses with session ids.
     */
    fun onCardSelected(cardId: Long) {
        afterSessionCreatedCoordinator.setTimestamp(cardId)
    }

    /**
     * The code is sent as it is passed in; the stored validationCode property is not read here.
     */
    fun startSessionWithCode(validationCode: String): LiveData<Resource<Session>> {
        return quote.value?.let { quote ->
            Transformations.map(sessionRepository
                .startSession(quote.id, validationCode, location?.run { latitude }, location?.run { longitude }),
                updateLoading(loadingState))
        } ?: AbsentLiveData.create()
    }

    fun addValidationCode(code: String): LiveData<Resource<Quote>> {
        // Reads quoteId.value, which may not yet hold an id just passed to selectQuote because
        // that update is posted.
        return quoteId.value?.let {
            quoteRepository.addValidationCode(it, code)
        } ?: AbsentLiveData.create()
    }

    // Picks the active session holding a transaction for the current quote; data is only set on success.
    val sessionPayment: LiveData<Resource<Session>> get() {
        // Each read of this property builds a new mapped LiveData. Each one posts to the shared
        // loadingState and runs its mapping only while observed.
        return Transformations.map(sessionRepository.getActiveSessionsAsLiveData()) {
            var activeSession: Session? = null
            when (it.status) {
                Status.LOADING -> loadingState.postValue(true)
                Status.SUCCESS -> {
                    loadingState.postValue(false)
                    // With no current quote, no session matches, so a successful load still yields
                    // null data.
                    val currentQuoteId = getQuote().value?.id
                    // Example: with quote 42 current, the first active session that has a
                    // transaction with quoteId 42 is picked. Sessions with null transactions never
                    // match.
                    activeSession = it.data?.find { session ->
                        session.transactions?.any { transaction ->
                            currentQuoteId?.let { quote -> transaction.quoteId == quote } ?: false
                        } ?: false
                    }
                }
                else -> loadingState.postValue(false)
            }
            // The status always passes through, so observers can tell loading or error apart from
            // "no matching session".
            Resource(it.status, activeSession)
        }
    }

    fun extendSession(sessionId: Long?): LiveData<Resource<Session>> {
        // Needs both a quote and a session id; if either is missing, the result is an absent
        // source.
        return quote.value?.let { quote ->
            sessionId?.let {
                Transformations.map(sessionRepository
                    .extendSession(sessionId, quote.id),
                    LoadingFlagMapper(quote, this, sessionId))
            }
        } ?: AbsentLiveData.create()
    }

    fun setLastUsedCard(cardId: Long?) {
        settingsProvider.lastUsedCard = cardId
    }

    /**
     * The parameter is the loadingState property in every call here. LOADING posts true, SUCCESS
     * and ERROR both post false, and the resource passes through unchanged.
     */
    private fun updateLoading(loadingState: MutableLiveData<Boolean>): Function<Resource<Session>, Resource<Session>> {
        return Function<Resource<Session>, Resource<Session>> {
            when (it.status) {
                Status.LOADING -> loadingState.postValue(true)
                else -> loadingState.postValue(false)
            }
            it
        }
    }

    // Number of wallet recharges needed to cover the part of the price the balance does not.
    private fun calculateRechargeCount(
        currentBalance: Float,
        totalPrice: Float,
        rechargeAmount: Float
    ): Int {
        // Example: balance 5, price 12, recharge 5 gives ceil(7 / 5) = 2. A covered price or a
        // non-positive recharge amount gives 0.
        return when {
            (totalPrice - currentBalance) > 0 && rechargeAmount > 0 ->
                Math.ceil(((totalPrice - currentBalance) / rechargeAmount).toDouble()).toInt()
            else -> 0
        }
    }

    /**
     * Example when extending: balance 2, last option adjustments 10 and recharge amount 5 give
     * ceil(8 / 5) = 2. Without a loaded quote, both branches give 0.
     */
    fun getRechargeCount(methodItem: PaymentItem?, extending: Boolean): Int {
        // Only wallet payments can need recharges; every other method gives 0.
        if (methodItem !is ConfirmPaymentFragment.WalletPaymentOption) {
            return 0
        }
        val wallet = methodItem.wallet

        // When extending, the last payment option's adjustments are the amount to cover; otherwise
        // the total of the last wallet option is used.
        return if (extending) {
            // A quote with null or empty paymentOptions gives 0.
            getQuote().value?.let { quote ->
                quote.paymentOptions?.lastOrNull()?.let {
                    calculateRechargeCount(wallet.balance, it.adjustments, wallet.rechargeAmount)
                }
            } ?: 0
        } else {
            getQuote().value?.let {
                // Only the last entry of what getWalletOption returns is used; its total is the
                // price compared with the balance.
                getWalletOption(it)?.run { lastOrNull()?.let { calculateRechargeCount(wallet.balance, it.total, wallet.rechargeAmount) } }
            } ?: 0
        }
    }

    /**
     * Options are matched on the last entry of paymentMethods against the lowercased type name, so
     * every option must have at least one method or last() throws.
     */
    fun findPaymentOption(selectedMethod: PaymentItem, paymentOptions: List<PaymentOption>?): PaymentOption? {
        // Keys are lowercased with Locale.ROOT so the comparison does not change with the device
        // language, where a locale-specific lowercase can change letters such as I. Example: a
        // PAYPAL item matches the first option whose methods end in "paypal".
        return when (selectedMethod.getType()) {
            PaymentItem.PaymentItemType.WALLET -> {
                paymentOptions?.firstOrNull { it.paymentMethods.last() == PaymentItem.PaymentItemType.WALLET.toString().toLowerCase(Locale.ROOT) }
            }
            PaymentItem.PaymentItemType.NEW_WALLET -> {
                // A new wallet has no method key of its own; it is matched by its offer id.
                paymentOptions?.firstOrNull { it.offer?.id == selectedMethod.getOfferId() }
            }
            PaymentItem.PaymentItemType.PAYPAL -> {
                paymentOptions?.find { it.paymentMethods.last() == PaymentItem.PaymentItemType.PAYPAL.toString().toLowerCase(Locale.ROOT) }
            }
            // A card option is the first one whose last method is not wallet, offer or paypal.
            PaymentItem.PaymentItemType.CARD -> paymentOptions?.find {
                (it.paymentMethods.last() != PaymentItem.PaymentItemType.WALLET.toString().toLowerCase(Locale.ROOT)
                        && it.paymentMethods.last() != PaymentOption.PaymentOptionKeys.OFFER.toString().toLowerCase(Locale.ROOT)
                        && it.paymentMethods.last() != PaymentItem.PaymentItemType.PAYPAL.toString().toLowerCase(Locale.ROOT))
            }
        }
    }
}
