/*
 * Declares the Retrofit calls on the signed-in user's own record. The record can be read as
 * LiveData or as an RxJava Flowable, selected fields can be patched, and the linked PayPal account
 * can be fetched or removed.
 */
package io.parking.core.data.user

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import io.reactivex.Flowable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH

interface UserService {

    @GET("/v1/parking/users/me")
    fun getUser(): LiveData<ApiResponse<User>>

    @GET("/v1/parking/users/me")
    fun getUserFlowable(): Flowable<User>

    /** Sends only the fields that are set; answers with the stored values. */
    @PATCH("/v1/parking/users/me")
    fun updateUser(@Body updates: UserUpdates): LiveData<ApiResponse<UserUpdates>>

    @GET("/v1/parking/users/me/paypal/token")
    fun getPayPalToken(): LiveData<ApiResponse<PayPalToken>>

    @DELETE("/v1/parking/users/me/paypal")
    fun deletePayPal(): LiveData<ApiResponse<Unit>>

    /**
     * Every field defaults to null, so a caller names only the fields it changes, for example
     * UserUpdates(email = "x"). The JSON keys are the snake_case names in the annotations.
     */
    data class UserUpdates(
        @SerializedName("first_name") val firstName: String? = null,
        @SerializedName("last_name") val lastName: String? = null,
        @SerializedName("email") val email: String? = null,
        @SerializedName("phone") val phone: String? = null,
        @SerializedName("user_settings") val userSettings: UserSettings? = null
    )
}
