/*
 * Feeds card and wallet lists from their repositories into a single MediatorLiveData of ViewState.
 * Each emission is passed through PaymentReducer together with the last state, and the result is
 * both stored and published. The card lookup, add and delete methods return repository results
 * directly and do not change the state.
 */
package io.parking.core.ui.payment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository

class PaymentMethodsViewModel(
    private val repository : CardRepository,
    private val userRepository : UserRepository,
    private val walletRepository : WalletRepository
) : ViewModel() {
    data class ViewState(
        val availableCards : Resource<List<Card>>? = null,
        val availableWallets : Resource<List<Wallet>>? = null
    )
    /**
     * Kept as the reducer's input, so each update builds on the last state rather than on whatever
     * value observers last saw.
     */
    private var currentState = ViewState()
    val state : MediatorLiveData<ViewState> = MediatorLiveData<ViewState>()
    /**
     * Calls load(true) every time the property is read, so each read asks the repository again.
     */
    val user : LiveData<Resource<User>> get() = userRepository.load(true)
    private val reducer = PaymentReducer()

    /**
     * Updates the field and the LiveData together so they stay equal. LiveData.setValue must be
     * called on the main thread.
     */
    private fun setState(newState: ViewState) {
        currentState = newState
        state.value = currentState
    }

    /** The sources the last loads added; each new load replaces its own. */
    private var cardsSource: LiveData<Resource<List<Card>>>? = null
    private var walletsSource: LiveData<Resource<List<Wallet>>>? = null

    fun loadCards() {
        // Detaches the previous cards source first, so repeated calls don't leave older sources
        // pushing results into the state.
        cardsSource?.let { state.removeSource(it) }
        state.addSource(repository.getAll().also { cardsSource = it }) {
            // Ignores null emissions, and the reducer copies the result into availableCards only.
            it?.let { setState(reducer.reduce(currentState, ActionAvailableCardsFetched(it))) }
        }
    }

    fun getCard(id: Long) = repository.getCardById(id)

    fun addCard(number: String, month: Int, year: Int, cvv: String, name: String?) =
        repository.addCard(number, month, year, cvv, name)

    fun deleteCard(id: Long) = repository.deleteCard(id)

    fun loadWallets() {
        // Works the same way as loadCards, but for wallets, and it writes only availableWallets.
        walletsSource?.let { state.removeSource(it) }
        state.addSource(walletRepository.getWallets().also { walletsSource = it }) {
            it?.let { setState(reducer.reduce(currentState, WalletsFetchedAction(it))) }
        }
    }
}
