/*
 * Wraps each VehicleService call in a NetworkUnboundResource. Every method therefore returns
 * LiveData of a Resource built from the network response alone, with no database involved.
 */
package io.parking.core.data.vehicle

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse

/**
 * The user's vehicles, always as the server has them.
 */
class VehicleRepository(
    private val appExecutors: AppExecutors,
    private val service: VehicleService
) {
    fun getAll(): LiveData<Resource<List<Vehicle>>> = call { service.getAll() }

    fun get(id: Long): LiveData<Resource<Vehicle>> = call { service.get(id) }

    fun addNew(jurisdiction: String, licensePlateNumber: String, nickname: String?): LiveData<Resource<Vehicle>> =
        call { service.add(VehicleService.VehicleBody(jurisdiction, licensePlateNumber, nickname)) }

    /**
     * jurisdiction defaults to null, so a call that edits only the plate or the nickname leaves
     * the jurisdiction unchanged.
     */
    fun update(id: Long, licensePlateNumber: String?, nickname: String?, jurisdiction: String? = null): LiveData<Resource<Vehicle>> =
        call { service.update(id, VehicleService.VehicleBody(jurisdiction, licensePlateNumber, nickname)) }

    fun delete(id: Long): LiveData<Resource<Unit>> = call { service.delete(id) }

    /**
     * The request is deferred into createCall, so the resource decides when the network call runs.
     * Each public method builds a fresh resource, so repeated calls make separate requests.
     */
    private fun <T> call(request: () -> LiveData<ApiResponse<T>>): LiveData<Resource<T>> =
        object : NetworkUnboundResource<T>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<T>> = request()
        }.asLiveData()
}
