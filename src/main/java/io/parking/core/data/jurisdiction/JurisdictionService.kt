/*
 * Declares the single GET returning every country with its subdivisions.
 */
package io.parking.core.data.jurisdiction

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET

interface JurisdictionService {
    @GET("/v1/parking/jurisdictions")
    fun getCountries(): LiveData<ApiResponse<List<Jurisdiction>>>
}
