/*
 * Adds getter and setter functions for AppReviewPreferences' sessionCount and lastInstantAsked,
 * each only reading or writing that property, and an epochSecond property on OffsetDateTime.
 */
package io.parking.core.ui.review

import org.threeten.bp.OffsetDateTime

// The accessor forms AppReviewViewModel calls.
internal fun AppReviewPreferences.getSessionCount() = sessionCount

internal fun AppReviewPreferences.setSessionCount(count: Int) {
    sessionCount = count
}

internal fun AppReviewPreferences.getLastInstantAsked() = lastInstantAsked

internal fun AppReviewPreferences.setLastInstantAsked(instant: Long) {
    lastInstantAsked = instant
}

/**
 * Seconds since the epoch with the offset applied, so every offset of one instant gives the same
 * value.
 */
internal val OffsetDateTime.epochSecond: Long get() = toEpochSecond()
