/*
 * Both lookups ignore their arguments and return a MutableLiveData already holding a successful
 * Resource. Each call builds a fresh Rate, so every zone, space and session gets the same rate.
 */
package io.parking.core.data.rate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.utils.Time

/**
 * A rate source without a server, for trying the rate picker: $2 per 15 minutes up to 4 hours,
 * with 1 and 2 hour shortcuts.
 */
class MockRateRepository {

    fun getRateForZone(zoneId: Long, type: Rate.Type, id: Long): LiveData<Resource<Rate>> =
        MutableLiveData(Resource.success(rate()))

    fun getRateForSession(sessionId: Long): LiveData<Resource<Rate>> =
        MutableLiveData(Resource.success(rate()))

    /**
     * The shortcut prices agree with the block: an hour is four 15-minute blocks at 2, giving 8,
     * and two hours give 16. Time.currentDateTime() is read anew on each call.
     */
    private fun rate() = Rate(
        Time.currentDateTime(), "UTC", "USD", true,
        listOf(Rate.BlockChain("standard", 16f,
            listOf(Rate.Block("quarter", "15 min", 15, 2f, null, null, "incremental")))),
        listOf(Rate.Shortcut("1h", "1 hour", "One hour", 60, 8f),
            Rate.Shortcut("2h", "2 hours", "Two hours", 120, 16f)),
        15, 240
    )
}
