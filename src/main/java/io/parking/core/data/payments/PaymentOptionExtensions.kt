package io.parking.core.data.payments

/**
 * What the bought wallet holds after this offer option: its first charge option's value.
 */
fun PaymentOption.getOfferBalance(): Float? = offer?.chargeOptions?.firstOrNull()?.value

/**
 * What buying the wallet through this option costs now.
 */
fun PaymentOption.getOfferCost(): Float = total
