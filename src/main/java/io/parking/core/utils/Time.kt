package io.parking.core.utils

import org.threeten.bp.OffsetDateTime

/**
 * The app's notion of now: the NTP-synced clock, falling back to the system clock.
 */
object Time {
    @JvmStatic
    fun currentDateTime(): OffsetDateTime = NtpClock.getCurrentTime()
}
