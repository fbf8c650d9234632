/*
 * Declares the card endpoints (list all, fetch one, add, delete), each returning a LiveData of
 * ApiResponse, with {id} in a path filled from the id argument. NewCard is the body of the add
 * request; its SerializedName keys fix the JSON names even if the properties are renamed.
 */
package io.parking.core.data.payments.cards

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface CardService {
    @GET("/v1/parking/cards")
    fun getAll(): LiveData<ApiResponse<List<Card>>>

    @GET("/v1/parking/cards/{id}")
    fun getCardById(@Path("id") id: Long): LiveData<ApiResponse<Card>>

    @POST("/v1/parking/cards")
    fun addCard(@Body body: NewCard): LiveData<ApiResponse<Card>>

    /**
     * The delete response carries no data, hence Unit.
     */
    @DELETE("/v1/parking/cards/{id}")
    fun deleteCard(@Path("id") id: Long): LiveData<ApiResponse<Unit>>

    data class NewCard(
        @SerializedName("number") val number: String,
        @SerializedName("month") val month: Int,
        @SerializedName("year") val year: Int,
        @SerializedName("cvv") val cvv: String,
        @SerializedName("name") val name: String?
    )
}
