/*
 * Supplies payment-method screen data by delegating to repositories and the settings provider,
 * while holding the user's chosen payment item itself. Cards, quotes and the user are requested
 * fresh on each call, and the selection is posted into a LiveData owned here.
 */
package io.parking.core.ui.payments

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.ui.widgets.payment.PaymentItem

class PaymentMethodViewModel constructor(
    private val quoteRepository: QuoteRepository,
    private val cardRepository: CardRepository,
    private val userRepository: UserRepository,
    private val settingsProvider: UserSettingsProvider
) : ViewModel() {

    private val selectedPaymentMethod = MutableLiveData<PaymentItem>()
    /**
     * The getter calls getAll() on every read instead of caching a result.
     */
    val cards: LiveData<Resource<List<Card>>>
        get() = cardRepository.getAll()

    val lastUsedCardId: Long?
        get() = settingsProvider.lastUsedCard

    fun selectPaymentMethod(selectedMethod: PaymentItem) {
        // postValue may be called off the main thread; quick successive posts can collapse so
        // observers see only the last.
        selectedPaymentMethod.postValue(selectedMethod)
    }

    fun getQuote(quoteId: Long): LiveData<Quote> {
        return quoteRepository.getQuote(quoteId)
    }

    fun getSelectedPaymentMethod(): MutableLiveData<PaymentItem> {
        return selectedPaymentMethod
    }

    fun loadUser(): LiveData<Resource<User>> {
        return userRepository.load()
    }
}
