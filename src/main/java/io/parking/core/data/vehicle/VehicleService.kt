/*
 * Declares the Retrofit CRUD calls for the user's vehicles, each returning LiveData of an
 * ApiResponse. Adding and editing share one VehicleBody.
 */
package io.parking.core.data.vehicle

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

interface VehicleService {
    @GET("/v1/parking/vehicles")
    fun getAll(): LiveData<ApiResponse<List<Vehicle>>>

    @GET("/v1/parking/vehicles/{id}")
    fun get(@Path("id") id: Long): LiveData<ApiResponse<Vehicle>>

    /**
     * VehicleRepository.addNew always supplies a jurisdiction and a plate; only the nickname may
     * be null.
     */
    @POST("/v1/parking/vehicles")
    fun add(@Body body: VehicleBody): LiveData<ApiResponse<Vehicle>>

    /**
     * The id travels in the path. The body's nulls come straight from VehicleRepository.update's
     * arguments.
     */
    @PATCH("/v1/parking/vehicles/{id}")
    fun update(@Path("id") id: Long, @Body body: VehicleBody): LiveData<ApiResponse<Vehicle>>

    /**
     * The Unit body means only success or failure of the ApiResponse matters to callers.
     */
    @DELETE("/v1/parking/vehicles/{id}")
    fun delete(@Path("id") id: Long): LiveData<ApiResponse<Unit>>

    /**
     * [jurisdiction] is a country code ("US") or a subdivision code ("US-NY"); null fields are left
     * as they are on update.
     */
    data class VehicleBody(
        @SerializedName("jurisdiction") val jurisdiction: String?,
        @SerializedName("license_plate_number") val licensePlateNumber: String?,
        @SerializedName("nickname") val nickname: String?
    )
}
