/*
 * Wraps a wallets Resource as an Action value for the reducer. Equality and hashCode depend only
 * on that resource.
 */
package io.parking.core.ui.payment

import io.parking.core.data.Resource
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.base.Action

class WalletsFetchedAction(val wallets: Resource<List<Wallet>>): Action<Resource<List<Wallet>>>(wallets) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WalletsFetchedAction) return false

        // Two actions that carry equal wallet resources are equal even when they are separate
        // instances.
        if (wallets != other.wallets) return false

        return true
    }

    override fun hashCode(): Int {
        return wallets.hashCode()
    }

    override fun toString(): String {
        return "ActionAvailableWalletsFetched(wallets=$wallets)"
    }


}
