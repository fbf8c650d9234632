/*
 * Reduces a ViewState and an Action into a new ViewState. A fetched cards or wallets resource
 * replaces only its own field, so one load never clears the other. A null action value, or any
 * other kind of action, returns the state unchanged.
 */
package io.parking.core.ui.payment

import io.parking.core.ui.base.Action

class PaymentReducer {
    fun reduce(state: PaymentMethodsViewModel.ViewState, action: Action<*>): PaymentMethodsViewModel.ViewState {
        return when (action) {
            is ActionAvailableCardsFetched -> {
                if (action.value == null) {
                    return state
                }
                return state.copy(availableCards = action.value!!)
            }
            is WalletsFetchedAction -> {
                if (action.value == null) {
                    return state
                }
                return state.copy(availableWallets = action.value!!)
            }
            else -> {
                state
            }
        }
    }
}
