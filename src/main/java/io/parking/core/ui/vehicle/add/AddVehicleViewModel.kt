/*
 * Backs the add-vehicle screen by keeping the chosen country or state as a SearchResult, matching
 * country and plate codes against the loaded jurisdiction list, and submitting the new vehicle.
 * selectJurisdiction or setSearchResult must run before addVehicle, which reads the stored result.
 * While passing each resource through unchanged, addVehicle copies the repository's progress into
 * loading and errorType.
 */
package io.parking.core.ui.vehicle.add

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.jurisdiction.Jurisdiction
import io.parking.core.data.jurisdiction.JurisdictionRepository
import io.parking.core.data.jurisdiction.Subdivision
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.ui.account.vehicle.jurisdiction.SearchResult

class AddVehicleViewModel(private val repository: VehicleRepository, jurisdictionRepo: JurisdictionRepository) :
    ViewModel() {
    val loading = MutableLiveData<Boolean>().apply { postValue(false) }
    val searchResult = MutableLiveData<SearchResult>()
    val errorType = MutableLiveData<ErrorSource>()
    val jurisdictions = jurisdictionRepo.loadCountries()

    private fun findJurisdictionByCode(countryCode: String): Jurisdiction? {
        // Reads only the current snapshot, so it returns null if the country list has not loaded
        // yet or no code matches.
        return jurisdictions.value?.data?.find { it.code == countryCode }
    }

    private fun findSubdivisionByCode(statePlateCode: String?, jurisdiction: Jurisdiction?): Subdivision? {
        // Returns null when no state code is given or the country has no subdivisions, so the
        // caller falls back to the country.
        if (statePlateCode == null) return null
        val divisions = jurisdiction?.subdivisions ?: return null
        // subdivision codes look like "<country>-<state>"; compare against the state part
        return divisions.find { statePlateCode == it.code.split("-").elementAtOrElse(1) { "" } }
    }

    fun setSearchResult(searchResult: SearchResult) {
        this.searchResult.value = searchResult
    }

    fun selectJurisdiction(countryCode: String, statePlateCode: String?) {
        val jurisdiction = findJurisdictionByCode(countryCode)
        val subdiv = findSubdivisionByCode(statePlateCode, jurisdiction)

        // A matching subdivision wins: country "US" with plate code "NY" stores the state's name.
        // Otherwise only the country is stored, and if neither is found searchResult keeps its
        // previous value.
        if (subdiv != null && statePlateCode != null) {
            setSearchResult(SearchResult(subdiv.name, countryCode, statePlateCode))
        } else if (jurisdiction != null) {
            setSearchResult(SearchResult(jurisdiction.name, jurisdiction.code, null))
        }
    }

    fun addVehicle(nickname: String?, licensePlateNumber: String): LiveData<Resource<Vehicle>> {
        // Prefers the jurisdiction code and falls back to code(). The !! requires that a search
        // result was set beforehand.
        val jurisdiction =
            searchResult.value?.jurisdictionCode() ?: searchResult.value?.code()!!

        // map runs the block only while the returned LiveData is observed, so loading and
        // errorType change only for an active caller.
        return Transformations.map(
            repository.addNew(jurisdiction, licensePlateNumber, nickname)
        ) { vehicleResource ->
            when (vehicleResource.status) {
                Status.LOADING -> {
                    loading.postValue(true)
                }
                Status.ERROR -> {
                    loading.postValue(false)
                    // Only codes 400 through 500 inclusive mark a server error; any other failure
                    // leaves errorType unchanged.
                    if (vehicleResource.error?.code in 400..500) {
                        errorType.postValue(ErrorSource.SERVER)
                    }
                }
                else -> {
                    loading.postValue(false)
                    errorType.postValue(ErrorSource.NONE)
                }
            }
            vehicleResource
        }
    }

    enum class ErrorSource {
        NONE,
        SERVER
    }
}
