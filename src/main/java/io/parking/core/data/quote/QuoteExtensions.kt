/*
 * Classifies a quote's payment options by kind, which is the last entry of each option's
 * paymentMethods, compared against the lowercased PaymentOptionKeys names. An "offer" option buys
 * a wallet, a "wallet" option pays from an existing one, and any other kind pays the session
 * directly. The properties split the options along these lines. paymentTypes folds method names
 * into "credit_card" or "paypal". With null paymentOptions, the nullable properties yield null and
 * the rest yield an empty list or false.
 */
package io.parking.core.data.quote

import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.PaymentOption.PaymentMethodTypes
import io.parking.core.data.payments.PaymentOption.PaymentOptionKeys
import java.util.Locale

/**
 * Locale.ROOT keeps the lowercasing independent of the device language.
 */
private val WALLET = PaymentOptionKeys.WALLET.name.lowercase(Locale.ROOT)
private val OFFER = PaymentOptionKeys.OFFER.name.lowercase(Locale.ROOT)
private val PAYPAL = PaymentOptionKeys.PAYPAL.name.lowercase(Locale.ROOT)

/**
 * Only the last entry counts. An option with methods ["visa", "wallet"] is a wallet option, yet
 * "visa" still appears in acceptedPaymentMethods and acceptedPaymentTypes. An option with no
 * methods has no kind and matches none of the keys.
 */
private val PaymentOption.kind: String? get() = paymentMethods.lastOrNull()

/** Every payment method any option of the quote accepts ("wallet", "paypal", "offer", card types). */
val Quote.acceptedPaymentMethods: List<String>?
    get() = paymentOptions?.flatMap { it.paymentMethods }?.distinct()

/** The quote can only be paid from a wallet, an existing one or one bought with it. */
val Quote.isWalletOnly: Boolean
    get() = !paymentOptions.isNullOrEmpty() && paymentOptions.all { it.kind == WALLET || it.kind == OFFER }

/** "credit_card" and "paypal", as far as the session itself can be paid so. */
val Quote.acceptedPaymentTypes: List<String>?
    get() = paymentOptions?.filter { it.kind != OFFER }?.flatMap { it.paymentMethods }?.let(::paymentTypes)

/** "credit_card" and "paypal", as far as the quote's offers can be bought so. */
val Quote.allAcceptedOfferPaymentTypes: List<String>?
    get() = paymentOptions?.filter { it.kind == OFFER }?.flatMap { it.paymentMethods }?.let(::paymentTypes)

/** The ids of the user's wallets that can pay the quote. */
val Quote.validWallets: List<Long>
    get() = getWalletOption(this)?.flatMap { it.walletIds ?: listOf() } ?: listOf()

/** The wallet option's flags, in [WalletFlagsOrder]. */
val Quote.walletFlags: List<Boolean>
    get() = getWalletOption(this)?.firstOrNull()?.walletFlags ?: listOf()

/** The options that buy a wallet. */
fun Quote.getOfferOptions(): List<PaymentOption> = paymentOptions?.filter { it.kind == OFFER } ?: listOf()

/** The option buying offer [offerId]; its payment methods are what may fund that wallet. */
fun Quote.getAcceptedOfferPaymentMethods(offerId: Long): PaymentOption? =
    getOfferOptions().firstOrNull { it.offer?.id == offerId }

/** The options paying from an existing wallet, or null when the quote has no options. */
fun getWalletOption(quote: Quote): List<PaymentOption>? = quote.paymentOptions?.filter { it.kind == WALLET }

/**
 * Example: ["visa", "wallet", "paypal", "amex"] becomes ["credit_card", "paypal"], with duplicates
 * removed after mapping.
 */
private fun paymentTypes(methods: List<String>): List<String> = methods.mapNotNull {
    when (it) {
        // These are kinds of option, not payment types, so they contribute nothing.
        WALLET, OFFER -> null
        // Any other string, known card brand or not, counts as a credit card.
        PAYPAL -> PaymentMethodTypes.PAYPAL.name.lowercase(Locale.ROOT)
        else -> PaymentMethodTypes.CREDIT_CARD.name.lowercase(Locale.ROOT)
    }
}.distinct()
