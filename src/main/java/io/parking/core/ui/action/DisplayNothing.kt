/*
 * Checkout state with no payload; the Unit parameter exists because data classes need one.
 */
package io.parking.core.ui.action

data class DisplayNothing(val unit: Unit = Unit) : CheckoutState()
