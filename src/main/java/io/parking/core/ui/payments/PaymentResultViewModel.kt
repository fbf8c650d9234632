package io.parking.core.ui.payments

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.quote.Quote

class PaymentResultViewModel : ViewModel() {

    /**
     * Represents the returned result of a payment transaction.
     */
    enum class Result {
        /**
         * Successful transaction with no follow-up prompt.
         */
        SUCCESS,

        /**
         * Indicates a parking session transaction was successful and we should prompt the
         * user for an app store review.
         */
        SUCCESS_SHOW_APP_REVIEW,

        /**
         * Indicates a parking session transaction was successful and we should prompt the
         * user for SMS text updates.
         */
        SUCCESS_SHOW_SMS,

        /**
         * Indicates the active quote has expired.
         */
        QUOTE_EXPIRED
    }

    /**
     * Represents the source from which payment gateway was navigated.
     */
    enum class Screen {
        ACTIVE_SESSION_SCREEN,

        /**
         * Represents adding additional time to an existing parking session.
         */
        ADD_TIME_SCREEN,

        /**
         * Represents create a new parking session.
         */
        CREATE_SESSION_SCREEN
    }

    /**
     * Exposed as MutableLiveData through result, so callers can write it as well.
     */
    private val _result = MutableLiveData<PaymentResultViewModel.Result>()

    /**
     * The source from which the user initiated the transaction.
     */
    @get:JvmName("screenValue") @set:JvmName("screenValue") var screen: Screen? = null

    /**
     * The active quote.
     */
    @get:JvmName("quoteValue") @set:JvmName("quoteValue") var quote: Quote? = null

    /**
     * The session ID.
     */
    @get:JvmName("sessionIdValue") var sessionId: Long? = null
    /**
     * Held separately from quote. reset clears both.
     */
    @get:JvmName("quoteIdValue") var quoteId: Long? = null

    /**
     * The user to ask for an app review.
     */
    var userId: Long? = null

    val result: MutableLiveData<Result>
        get() = _result

    /**
     * Safe to call from any thread. If several posts land before the main thread runs, only the
     * last one is delivered.
     */
    private fun postResult(result: Result) {
        _result.postValue(result)
    }

    override fun onCleared() {
        super.onCleared()
        reset()
    }

    /**
     * Clears the quote, ids, screen and result.
     */
    fun reset() {
        quote = null
        sessionId = null
        quoteId = null
        userId = null
        screen = null
        // Observers receive null after a reset and must treat it as no result.
        _result.postValue(null)
    }

    /**
     * App review wins when both flags are set. With neither, plain SUCCESS is posted.
     */
    fun showResult(showAppReview: Boolean = false, showSmsPreferences: Boolean = false) {
        if (showAppReview) {
            postResult(Result.SUCCESS_SHOW_APP_REVIEW)
        } else if (showSmsPreferences) {
            postResult(Result.SUCCESS_SHOW_SMS)
        } else {
            postResult(Result.SUCCESS)
        }
    }

    fun showQuoteExpired() {
        postResult(Result.QUOTE_EXPIRED)
    }

    fun setQuote(quote: Quote?) {
        this.quote = quote
    }

    fun getQuote(): Quote? {
        return quote
    }

    /**
     * Set the source of navigation.
     */
    fun setScreen(screen: Screen) {
        this.screen = screen
    }

    fun getScreen(): Screen? {
        return screen
    }

    fun setSessionId(sessionId: Long) {
        this.sessionId = sessionId
    }

    fun getSessionId(): Long? {
        return sessionId
    }

    fun setQuoteId(quoteId: Long) {
        this.quoteId = quoteId
    }

    fun getQuoteId(): Long? {
        return quoteId
    }
}
