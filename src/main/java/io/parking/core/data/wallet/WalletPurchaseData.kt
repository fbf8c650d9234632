/*
 * Immutable value holder that bundles a wallet purchase's card, offer, money amounts and display
 * fields, with no logic of its own.
 */
package io.parking.core.data.wallet

data class WalletPurchaseData(val cardId: Long?,
                              val cardType: String,
                              val offerId: Long,
                              val type: String,
                              val currency: String,
                              val balance: Float,
                              val cost: Float,
                              val title: String,
                              val color: Int?)
