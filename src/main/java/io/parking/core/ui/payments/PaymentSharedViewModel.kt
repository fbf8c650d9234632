/*
 * Holds the checkout's payment state: one LiveData for the chosen payment item, plus the selected
 * card, the user's wallet, the chosen wallet offer and a card-list flag. Every item setter ends in
 * setSelectedItem. Setting an item clears cardSelectionChanged, and selectCard raises it when the
 * card differs from the current item's card, so the flag shows a card picked elsewhere that is not
 * applied yet. reset clears everything at once.
 */
package io.parking.core.ui.payments

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.payment.PaymentItem

/**
 * The payment chosen at checkout, shared through the activity by the confirm screen and the
 * screens it opens to pick a card, add PayPal or buy a wallet. Setters run on the main thread.
 */
class PaymentSharedViewModel : ViewModel() {
    /**
     * Single backing value for paymentItemChanges, selectedItem and getSelectedPaymentItem, so
     * observers of any of them see the same item.
     */
    private val item = MutableLiveData<PaymentItem>()

    /** The payment item the checkout pays with. */
    val paymentItemChanges: LiveData<PaymentItem> get() = item
    val selectedItem: LiveData<PaymentItem> get() = item
    fun getSelectedPaymentItem(): LiveData<PaymentItem> = item

    fun setSelectedItem(paymentItem: PaymentItem) {
        item.value = paymentItem
        // Any new item counts as applied, so a pending card change is dropped even when the new
        // item is not a card option.
        cardSelectionChanged.value = false
    }

    /**
     * Same as setSelectedItem, as is selectPaymentOption below.
     */
    fun selectPaymentItem(paymentItem: PaymentItem) = setSelectedItem(paymentItem)

    fun selectPaymentOption(paymentItem: PaymentItem) = setSelectedItem(paymentItem)

    /** The card selected, or picked or added on another screen for the checkout to pay with. */
    val selectedCard = MutableLiveData<Card>()

    /** True while a card is selected that the payment item does not pay with yet. */
    val cardSelectionChanged = MutableLiveData<Boolean>()

    fun selectCard(card: Card) {
        selectedCard.value = card
        // The check compares with equals: if the current item is a card option with card A,
        // picking A leaves the flag unchanged and picking B sets it to true; when the item is null
        // or not a card option, the safe cast gives null, which never equals a card, so the flag
        // is set.
        if ((item.value as? ConfirmPaymentFragment.CardPaymentOption)?.card != card) cardSelectionChanged.value = true
    }

    /**
     * Returns selectedCard itself, typed read-only.
     */
    fun getAddedCard(): LiveData<Card> = selectedCard

    /** The user's wallet the checkout pays from. */
    var selectedWallet: Wallet? = null

    /** The wallet offer chosen for purchase. */
    private var walletOption: WalletPagerAdapter.WalletOption? = null

    fun selectWallet(option: WalletPagerAdapter.WalletOption) {
        walletOption = option
    }

    /**
     * Returns the offer given to selectWallet, not selectedWallet; it is null until an offer is
     * chosen and again after reset.
     */
    fun getSelectedWallet(): WalletPagerAdapter.WalletOption? = walletOption

    /** Whether the card list is to be shown once the wallet purchase screen closes. */
    val showCardList = MutableLiveData<Boolean>()

    fun setShowCardList(show: Boolean) {
        showCardList.value = show
    }

    /**
     * MutableLiveData.value must be set on the main thread, so reset must be called there too.
     */
    fun reset() {
        item.value = null
        cardSelectionChanged.value = false
        selectedCard.value = null
        selectedWallet = null
        walletOption = null
        // item and showCardList are set to null here, so their observers must accept null values.
        showCardList.value = null
    }
}
