package io.parking.core.data.payments.cards

/**
 * A saved payment card: its brand [type] ("visa", "mastercard", ...), optional [name], last digits
 * [tail] and expiry [month]/[year].
 */
data class Card(
    val id: Long,
    val type: String,
    val name: String?,
    val tail: String,
    val year: Int,
    val month: Int
)
