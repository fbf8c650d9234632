/*
 * Computes a staleness cutoff from the NTP clock. With the default five minutes (300,000 ms) and
 * now at 1,000,000 ms, rows stamped before 700,000 ms count as stale.
 */
package io.parking.core.data

import io.parking.core.utils.NtpClock
import java.util.concurrent.TimeUnit

/**
 * How long a stored row counts as fresh: rows stamped before [minValidTime] are fetched again.
 */
class CachePolicy(private val maxAgeMillis: Long = TimeUnit.MINUTES.toMillis(5)) {
    fun minValidTime(): Long = NtpClock.nowMillis() - maxAgeMillis
}
