package io.parking.core.utils

import android.app.Application
import g.c.f_2
import m.a.a_2
import org.threeten.bp.Instant
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset

object NtpClock {
    fun initNtp(application: Application) {
        f_2.d.b(application)
    }

    /**
     * Always uses the UTC offset, whatever the device zone.
     */
    fun getCurrentTime(): OffsetDateTime = getNowMillis().toOffsetDateTime().also {
        a_2.g("Current DateTime: $it")
    }

    fun getNowMillis(): Long {
        // System time is kept whenever f_2.d.c() returns null.
        var current = System.currentTimeMillis()
        f_2.d.c()?.let {
            current = it
            a_2.g("NTP Time Available. $current")
        } ?: a_2.g("NTP Time Unavailable. Falling back to system time. ")
        return current
    }

    /**
     * Reads epoch milliseconds, so 0 becomes 1970-01-01T00:00Z.
     */
    private fun Long.toOffsetDateTime(): OffsetDateTime = OffsetDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneOffset.UTC)
}
