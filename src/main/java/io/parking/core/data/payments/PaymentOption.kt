/*
 * Holds one payment option of a quote as the server sends it, along with the name sets used to
 * read it. The PaymentOptionKeys names, lowercased, are the kind strings found in paymentMethods.
 * The PaymentMethodTypes names, lowercased, are the coarse types the quote extensions report. The
 * positions of walletFlags follow WalletFlagsOrder.
 */
package io.parking.core.data.payments

import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.wallet.Offer

/**
 * One way to pay a quote. [paymentMethods] lists what it accepts; its last entry names the kind:
 * "wallet", "paypal", "offer" (buying a wallet) or a card type. [total] is what the session costs
 * this way ([items] its fees), [adjustments] what is charged now (less than the total when
 * extending). A wallet option names the usable [walletIds] and their [walletFlags].
 */
data class PaymentOption(
    val paymentMethods: List<String>,
    val items: List<LineItem>,
    val total: Float,
    val adjustments: Float,
    val offer: Offer?,
    val walletIds: List<Long>?,
    val walletFlags: List<Boolean>?
) {
    /**
     * Compared only in lowercase, so WALLET matches the server string "wallet".
     */
    enum class PaymentOptionKeys {
        WALLET,
        OFFER,
        PAYPAL
    }

    enum class PaymentMethodTypes {
        CREDIT_CARD,
        PAYPAL
    }

    enum class PaymentOptionCreditCards {
        VISA,
        MASTERCARD,
        AMEX,
        DISCOVER
    }
}
