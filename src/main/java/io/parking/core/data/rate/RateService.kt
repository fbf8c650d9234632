/*
 * Retrofit declarations of the rate endpoints, each answering with LiveData of ApiResponse; the
 * zone query carries the type as a lowercase string plus the space or vehicle id.
 */
package io.parking.core.data.rate

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface RateService {
    @GET("/v1/parking/zones/{zoneId}/rate")
    fun getRateForZone(@Path("zoneId") zoneId: Long, @Query("type") type: String, @Query("id") id: Long): LiveData<ApiResponse<Rate>>

    @GET("/v1/parking/sessions/{sessionId}/rate")
    fun getRateForSession(@Path("sessionId") sessionId: Long): LiveData<ApiResponse<Rate>>
}
