/*
 * Checkout state carrying the session id for showing SMS preferences.
 */
package io.parking.core.ui.action

data class DisplaySmsPreferences(
  val sessionId: Long
) : CheckoutState()
