/*
 * Declares the Retrofit calls for zones. The nearby search and the number search share one
 * endpoint and differ only in their query parameters.
 */
package io.parking.core.data.zone

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ZoneService {
    /** Zones within [radius] metres of a point, nearest first. */
    @GET("/v1/parking/zones")
    fun getNearbyZones(@Query("lat") lat: Double, @Query("lng") lng: Double,
                       @Query("radius") radius: Int?): LiveData<ApiResponse<List<Zone>>>

    /** Zones with this number (several operators may use one number). */
    @GET("/v1/parking/zones")
    fun getZonesByNumber(@Query("number") number: String): LiveData<ApiResponse<List<Zone>>>

    /**
     * Fetches one zone by id. ZoneRepository.getZoneById caches it and calls here only when no
     * recent row is stored.
     */
    @GET("/v1/parking/zones/{id}")
    fun getZone(@Path("id") id: Long): LiveData<ApiResponse<Zone>>

    /**
     * ZoneRepository.getZoneAvailability calls this at most once a minute per zone, while a cached
     * row is still recent.
     */
    @GET("/v1/parking/zones/{id}/availability")
    fun getZoneAvailability(@Path("id") id: Long): LiveData<ApiResponse<ZoneAvailability>>
}
