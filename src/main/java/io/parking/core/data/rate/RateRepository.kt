/*
 * Wraps the two rate endpoints in NetworkUnboundResource so callers observe a Resource of Rate.
 * Nothing is read from or written to the database, so every call goes to the network.
 */
package io.parking.core.data.rate

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import java.util.Locale

/**
 * Rates are priced at the moment they are asked for, so they are always fetched.
 */
open class RateRepository(
    private val rateService: RateService,
    private val appExecutors: AppExecutors
) {
    open fun getRateForZone(zoneId: Long, type: Rate.Type, id: Long): LiveData<Resource<Rate>> =
        object : NetworkUnboundResource<Rate>(appExecutors) {
            // The type is sent as its enum name lowercased with Locale.ROOT, so VEHICLE always
            // becomes "vehicle", whatever the device language.
            override fun createCall(): LiveData<ApiResponse<Rate>> =
                rateService.getRateForZone(zoneId, type.name.lowercase(Locale.ROOT), id)
        }.asLiveData()

    open fun getRateForSession(sessionId: Long): LiveData<Resource<Rate>> =
        object : NetworkUnboundResource<Rate>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Rate>> = rateService.getRateForSession(sessionId)
        }.asLiveData()
}
