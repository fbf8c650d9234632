/*
 * Retrofit declarations of the space endpoints: a paged list per zone, a single space looked up by
 * its number, and a space's current availability.
 */
package io.parking.core.data.space

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface SpaceService {
    /** One page of a zone's spaces, in number order. */
    @GET("/v1/parking/zones/{zoneId}/spaces")
    fun getSpaces(@Path("zoneId") zoneId: Long, @Query("page") page: Int): LiveData<ApiResponse<SpacePage>>

    /**
     * The number is a path segment, so it is a string and Retrofit URL-encodes it.
     */
    @GET("/v1/parking/zones/{zoneId}/spaces/{number}")
    fun getSpaceByNumber(@Path("zoneId") zoneId: Long, @Path("number") number: String): LiveData<ApiResponse<Space>>

    /** Whether a space is free now; notices in the language [lang]. */
    @GET("/v1/parking/zones/{zoneId}/spaces/{id}/availability")
    fun getSpaceAvailability(@Path("zoneId") zoneId: Long, @Path("id") id: Long,
                             @Query("lang") lang: String): LiveData<ApiResponse<SpaceAvailability>>

    /** [nextPage] is null on the last page. */
    data class SpacePage(
        @SerializedName("spaces") val spaces: List<Space>,
        @SerializedName("next_page") val nextPage: Int?
    )
}
