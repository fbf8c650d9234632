/*
 * Checkout state carrying the user id for an app review prompt.
 */
package io.parking.core.ui.action

data class DisplayAppReview(val userId: Long) : CheckoutState()
