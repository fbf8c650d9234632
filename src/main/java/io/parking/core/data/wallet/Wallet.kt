/*
 * Defines the Room entities for wallets and their balance changes, stored in the wallets and
 * wallet_transactions tables. Nested objects such as the card, the offer and the payment method go
 * through the declared type converters.
 */
package io.parking.core.data.wallet

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import io.parking.core.data.payments.cards.Card

/**
 * A prepaid wallet bought from an [offer]. It is reloaded with [rechargeAmount] from its [card] or
 * PayPal account ([paypal_id]) when [autoRecharge] is on.
 */
@Entity(tableName = "wallets")
@TypeConverters(WalletTypeConverter::class)
data class Wallet(
    @PrimaryKey
    val id: Long,
    val autoRecharge: Boolean,
    val balance: Float,
    val card: Card?,
    val paypal_id: Long?,
    val offer: Offer,
    val rechargeAmount: Float
) {
    /**
     * A change of a wallet's balance: a purchase, a reload or a payment.
     */
    @Entity(tableName = "wallet_transactions")
    @TypeConverters(WalletTransactionTypeConverter::class)
    data class Transaction(
        @PrimaryKey(autoGenerate = true)
        val id: Long,
        val amount: Float,
        val newBalance: Float,
        val type: Type,
        val date: String?,
        val paymentMethod: PaymentMethod?
    ) {
        /**
         * Besides purchase, reload and payment, a transaction may also be a REFUND.
         */
        enum class Type {
            PURCHASE,
            RELOAD,
            PAYMENT,
            REFUND
        }

        /**
         * This is not embedded, so Room stores it through WalletTransactionTypeConverter inside
         * the transaction row.
         */
        data class PaymentMethod(val type: String, val tail: String?)
    }
}
