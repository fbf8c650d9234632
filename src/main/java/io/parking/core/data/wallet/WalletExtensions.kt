package io.parking.core.data.wallet

/**
 * An empty wallet with nothing to reload it from cannot pay.
 */
fun Wallet.hasErrors(): Boolean = balance <= 0f && card == null && paypal_id == null
