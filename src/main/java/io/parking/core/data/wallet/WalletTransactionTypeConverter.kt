/*
 * Room converters for transaction columns: the type enum is stored by its constant name and the
 * payment method as Gson JSON, with null passing through unchanged.
 */
package io.parking.core.data.wallet

import androidx.room.TypeConverter
import com.google.gson.Gson
import io.parking.core.data.wallet.Wallet.Transaction

object WalletTransactionTypeConverter {
    @TypeConverter
    @JvmStatic
    fun fromTransactionTypeString(value: String): Transaction.Type {
        // valueOf throws IllegalArgumentException when the stored text matches no Type constant
        // exactly, case included.
        return Transaction.Type.valueOf(value)
    }

    @TypeConverter
    @JvmStatic
    fun toTransactionTypeString(type: Transaction.Type?): String? {
        return type?.name
    }

    @TypeConverter
    @JvmStatic
    fun fromPaymentMethodString(value: String?): Transaction.PaymentMethod? {
        return value?.let { Gson().fromJson<Transaction.PaymentMethod>(value, Transaction.PaymentMethod::class.java) }
    }
    @TypeConverter
    @JvmStatic
    fun toPaymentMethodString(method: Transaction.PaymentMethod?): String? {
        return method?.let { Gson().toJson(method, Transaction.PaymentMethod::class.java) }
    }

}
