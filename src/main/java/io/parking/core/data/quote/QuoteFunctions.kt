/*
 * Forwards to the QuoteExtensions properties in function form.
 */
package io.parking.core.data.quote

/*
 * The quote extensions of QuoteExtensions.kt in the call forms other callers use.
 */

fun Quote.getAcceptedPaymentMethods(): List<String>? = acceptedPaymentMethods

fun Quote.isWalletOnly(): Boolean = isWalletOnly

/**
 * Without a distinct JVM name, this function and the isWalletOnly extension above would share one
 * JVM signature in this file.
 */
@JvmName("isWalletOnlyQuote")
fun isWalletOnly(quote: Quote): Boolean = quote.isWalletOnly
