/*
 * Wraps the wallet, card and settings sources for the edit wallet screen. The wallet LiveData is
 * cached on first request, while cards and updates call their repositories on every request.
 * rechargeAmount holds the screen's pending reload amount between picker clicks and save.
 */
package io.parking.core.ui.account.wallet

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.ui.widgets.payment.PaymentItem

class EditWalletViewModel(
    private val walletRepository: WalletRepository,
    private val cardRepository: CardRepository,
    private val settingsProvider: UserSettingsProvider
) : ViewModel() {
    /**
     * Null means no automatic reload; the screen then sends withRecharge as false.
     */
    var rechargeAmount: Float? = null

    /** Loaded once, so the screen can stop observing it after the first bind. */
    private var wallet: LiveData<Resource<Wallet>>? = null

    /**
     * After the first call, every later call returns the cached LiveData, even if it is passed a
     * different id.
     */
    fun getWallet(id: Long): LiveData<Resource<Wallet>> {
        return wallet ?: walletRepository.getWallet(id).also { wallet = it }
    }

    fun updateWallet(id: Long, paymentItem: PaymentItem, withRecharge: Boolean, recharge: Float?): LiveData<Resource<Wallet>> {
        // Converts the selected payment item to payment data before passing it to the repository.
        return walletRepository.updateWallet(id, paymentItem.toPaymentData(), withRecharge, recharge)
    }

    /**
     * Each read calls cardRepository.getAll() again; nothing is cached here.
     */
    val cards: LiveData<Resource<List<Card>>> get() = cardRepository.getAll()

    fun getTransactions(walletId: Long) = walletRepository.getTransactions(walletId)

    fun getLastUsedCardId() = settingsProvider.getLastUsedCard()
}
