/*
 * Supplies the current time, preferring SNTP-synchronized time once initNtp has run and otherwise
 * falling back to the system clock. Every accessor goes through getNowMillis, which logs the
 * source. Results are converted to UTC OffsetDateTime values.
 */
package io.parking.core.utils

import android.app.Application
import ntp.SntpClock
import timber.log.Timber
import org.threeten.bp.Instant
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset

object NtpClock {
    fun initNtp(application: Application) {
        SntpClock.initialize(application)
    }

    fun getCurrentTime(): OffsetDateTime = getNowMillis().toOffsetDateTime().also {
        Timber.d("Current DateTime: $it")
    }

    fun getNowMillis(): Long {
        // System time is kept whenever SntpClock.currentTimeMillis() returns null.
        var current = System.currentTimeMillis()
        SntpClock.currentTimeMillis()?.let {
            current = it
            Timber.d("NTP Time Available. $current")
        } ?: Timber.d("NTP Time Unavailable. Falling back to system time. ")
        return current
    }

    /**
     * The same clock under the other names its callers use.
     */
    val instance: NtpClock get() = this

    fun now(): OffsetDateTime = getCurrentTime()

    fun nowMillis(): Long = getNowMillis()

    /**
     * Distinct JVM getter names avoid clashing with the getNowMillis() and getCurrentTime()
     * functions.
     */
    @get:JvmName("nowMillisValue")
    val nowMillis: Long get() = getNowMillis()

    @get:JvmName("currentTimeValue")
    val currentTime: OffsetDateTime get() = getCurrentTime()

    /**
     * Interprets epoch milliseconds in UTC. For example, 0 becomes 1970-01-01T00:00Z.
     */
    private fun Long.toOffsetDateTime(): OffsetDateTime = OffsetDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneOffset.UTC)
}
