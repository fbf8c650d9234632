/*
 * Holds the edit screen's state and calls: one vehicle read from the repository, a jurisdiction
 * picked on the search screen, and update and delete requests. updateVehicle reads searchResult at
 * call time, so selectSearchResult must run first for the pick to be saved. It sends the
 * jurisdiction code when the pick has one, otherwise its code(), and null when nothing was picked.
 */
package io.parking.core.ui.vehicle.edit

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.ui.account.vehicle.jurisdiction.SearchResult

class EditVehicleViewModel(private val repository: VehicleRepository) : ViewModel() {

    /** The jurisdiction picked on the search screen; null while the vehicle's own is kept. */
    val searchResult = MutableLiveData<SearchResult>()

    /** The vehicle as the server has it: one result, success or error (no loading state). */
    fun getVehicle(id: Long): LiveData<Resource<Vehicle>> = MediatorLiveData<Resource<Vehicle>>().apply {
        // Loading results are dropped, so observers see only the final success or error.
        addSource(repository.get(id)) { if (it.status != Status.LOADING) value = it }
    }

    fun selectSearchResult(result: SearchResult) {
        // Setting value must happen on the main thread, as LiveData requires of setValue.
        searchResult.value = result
    }

    /** Saves plate and nickname, and the picked jurisdiction when there is one. */
    fun updateVehicle(id: Long, licensePlateNumber: String, nickname: String): LiveData<Resource<Vehicle>> =
        repository.update(id, licensePlateNumber, nickname,
            searchResult.value?.let { it.jurisdictionCode() ?: it.code() })

    /**
     * Unlike getVehicle, the repository's results pass through unfiltered.
     */
    fun deleteVehicle(id: Long): LiveData<Resource<Unit>> = repository.delete(id)
}
