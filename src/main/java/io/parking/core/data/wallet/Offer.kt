/*
 * Describes a wallet offer as the wallet API sends it. Each Wallet carries the offer it was bought
 * from.
 */
package io.parking.core.data.wallet

/**
 * A wallet that can be bought: loaded with a charge option's [ChargeOption.value] for its
 * [ChargeOption.fee], and funded by the [paymentMethods] listed (card types or "paypal").
 */
data class Offer(
    val id: Long,
    val name: String,
    val currency: String,
    val chargeOptions: List<ChargeOption>,
    val paymentMethods: List<String>
) {
    data class ChargeOption(val fee: Float, val value: Float)
}
