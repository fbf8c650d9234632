/*
 * Room entity for a session, and also the shape the session endpoints return, with one row per id.
 * Nested objects and lists are stored through the listed type converters; for example,
 * transactions become JSON text through TransactionArrayListTypeConverter. endTime is the field
 * that the active and expired queries and the expiry alarm go by.
 */
package io.parking.core.data.session

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import io.parking.core.data.db.DateTypeConverter
import io.parking.core.data.db.SessionTypeConverter
import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.lineitem.LineItemArrayListTypeConverter
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Zone
import org.threeten.bp.OffsetDateTime

/**
 * A parking session: where (zone and space or vehicle), when, what it cost and how it was paid.
 * Each purchase (start, extension, early exit) is one of its [transactions].
 */
@Entity(tableName = "sessions")
@TypeConverters(SessionTypeConverter::class, DateTypeConverter::class,
    LineItemArrayListTypeConverter::class, TransactionArrayListTypeConverter::class)
data class Session(
    val card: Card?,
    val wallet: Wallet?,
    val currency: String,
    val endTime: OffsetDateTime,
    val fees: ArrayList<LineItem>,
    @PrimaryKey
    val id: Long,
    val space: Space?,
    val startTime: OffsetDateTime,
    val total: Float,
    val transactions: ArrayList<Transaction>?,
    val user_id: Long,
    val zone: Zone,
    val vehicle: Vehicle?
)
