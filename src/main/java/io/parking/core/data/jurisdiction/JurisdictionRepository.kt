/*
 * loadCountries wraps the service's countries call in a new NetworkUnboundResource each time it is
 * called, so callers get the list as a LiveData of Resource rather than a raw ApiResponse.
 */
package io.parking.core.data.jurisdiction

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse

class JurisdictionRepository(
    private val appExecutors: AppExecutors,
    private val service: JurisdictionService
) {
    /** The countries vehicles can be registered in, with their states or provinces. */
    fun loadCountries(): LiveData<Resource<List<Jurisdiction>>> =
        object : NetworkUnboundResource<List<Jurisdiction>>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<List<Jurisdiction>>> = service.getCountries()
        }.asLiveData()
}
