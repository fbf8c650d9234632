package io.parking.core.ui.action

/**
 * What follows a completed checkout: the SMS preferences, the app review prompt, or nothing.
 */
sealed class CheckoutState
