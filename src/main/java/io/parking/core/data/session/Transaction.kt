/*
 * A value held inside Session.transactions and stored as JSON by
 * TransactionArrayListTypeConverter; its type says which purchase it records, and lineItems
 * itemize its total.
 */
package io.parking.core.data.session

import io.parking.core.data.lineitem.LineItem
import org.threeten.bp.OffsetDateTime

/**
 * One purchase within a session: the initial period, an extension, or the refund of an early exit.
 */
data class Transaction(
    val type: TransactionType,
    val quoteId: Long?,
    val startTime: OffsetDateTime,
    val endTime: OffsetDateTime,
    val total: Float,
    val lineItems: List<LineItem>
) {
    enum class TransactionType {
        INITIAL,
        EXTENSION,
        EARLY_EXIT
    }
}
