/*
 * Declares the two sign-in calls for Retrofit; request bodies go through ApiGson.
 */
package io.parking.core.data.auth

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * requestCode returns LiveData, so it needs LiveDataCallAdapterFactory, and its Void body turns a
 * 2xx answer into an ApiEmptyResponse. authenticate's Single fails on a non-2xx answer through the
 * RxJava adapter.
 */
interface AuthService {
    /** Sends a sign-in code to the phone or email address. */
    @POST("/v1/parking/auth/code")
    fun requestCode(@Body body: CodeRequest): LiveData<ApiResponse<Void>>

    /** Exchanges the code (or a legacy PIN and verification key) for an access token. */
    @POST("/v1/parking/auth/token")
    fun authenticate(@Body body: TokenRequest): Single<TokenResponse>

    /**
     * Gson sends these by name, "PHONE" or "EMAIL".
     */
    enum class Method {
        PHONE,
        EMAIL
    }

    data class CodeRequest(
        @SerializedName("method") val method: Method,
        @SerializedName("identifier") val identifier: String
    )

    /**
     * verificationKey is left out of the JSON when null, since ApiGson does not serialize nulls.
     */
    data class TokenRequest(
        @SerializedName("method") val method: Method,
        @SerializedName("identifier") val identifier: String,
        @SerializedName("code") val code: String,
        @SerializedName("verification_key") val verificationKey: String?
    )

    data class TokenResponse(
        @SerializedName("token") val token: String,
        @SerializedName("user_id") val userId: Long
    )
}
