/*
 * Action carrying the hasCard flag as its Boolean payload for Action.
 */
package io.parking.core.ui.action

import io.parking.core.ui.base.Action

data class PaymentCardFetchedAction(val hasCard: Boolean) : Action<Boolean>(hasCard)
