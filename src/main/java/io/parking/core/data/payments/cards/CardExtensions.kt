/*
 * Judges expiry by year and month only, so a card expiring in the current month still counts as
 * valid.
 */
package io.parking.core.data.payments.cards

import io.parking.core.utils.Time

/**
 * A card is expired once its expiry month is over.
 */
fun Card.isExpired(): Boolean {
    val now = Time.currentDateTime()
    return year < now.year || (year == now.year && month < now.monthValue)
}
