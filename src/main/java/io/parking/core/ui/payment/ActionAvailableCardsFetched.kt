/*
 * Declares the action that carries the result of fetching the available cards, as a resource.
 */
package io.parking.core.ui.payment

import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.ui.base.Action

data class ActionAvailableCardsFetched(
    val cards: Resource<List<Card>>
) : Action<Resource<List<Card>>>(cards)
