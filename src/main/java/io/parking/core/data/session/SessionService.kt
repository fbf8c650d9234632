/*
 * Retrofit interface of the session endpoints, with the request and response bodies they use,
 * serialized by Gson under the SerializedName keys. Both start overloads post to the same path and
 * differ only in the payment object: a SessionPayment or a validation code. Extension and update
 * each send only a quote id.
 */
package io.parking.core.data.session

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.quote.QuoteService
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface SessionService {

    @GET("/v1/parking/sessions")
    fun getAll(): LiveData<ApiResponse<List<Session>>>

    @GET("/v1/parking/sessions/{id}")
    fun getById(@Path("id") id: Long): LiveData<ApiResponse<Session>>

    /** Starts a session from a quote, paid as [StartRequestBody.payment] says. */
    @POST("/v1/parking/sessions")
    fun start(@Body body: StartRequestBody): LiveData<ApiResponse<Session>>

    /** Starts a session from a quote, paid by a validation code. */
    @POST("/v1/parking/sessions")
    fun start(@Body body: ValidationStartRequestBody): LiveData<ApiResponse<Session>>

    /**
     * Extend (POST) and update (PATCH) send the same one-field body, and each answers with a
     * Session.
     */
    @POST("/v1/parking/sessions/{id}/extend")
    fun extend(@Path("id") id: Long, @Body body: ExtensionRequestBody): LiveData<ApiResponse<Session>>

    @PATCH("/v1/parking/sessions/{id}")
    fun update(@Path("id") id: Long, @Body body: ExtensionRequestBody): LiveData<ApiResponse<Session>>

    /** Redeems a validation code for an active session; the session comes back repriced. */
    @POST("/v1/parking/sessions/{id}/validation")
    fun addValidationCode(@Path("id") id: Long, @Body body: QuoteService.ValidationCodeBody): LiveData<ApiResponse<Session>>

    @POST("/v1/parking/sessions/{id}/stop")
    fun stop(@Path("id") id: Long): LiveData<ApiResponse<StopResponse>>

    /** Emails the receipts of the user's sessions in a zone. */
    @POST("/v1/parking/sessions/receipts")
    fun sendReceipts(@Query("zone_id") zoneId: Long): LiveData<ApiResponse<Any>>

    /**
     * payment and location may be null here, unlike the validation body, where payment is
     * required.
     */
    data class StartRequestBody(
        @SerializedName("quote_id") val quoteId: Long,
        @SerializedName("payment") val payment: SessionPayment?,
        @SerializedName("location") val location: SessionLocation?
    )

    data class ValidationStartRequestBody(
        @SerializedName("quote_id") val quoteId: Long,
        @SerializedName("payment") val payment: ValidationSessionPayment,
        @SerializedName("location") val location: SessionLocation?
    )

    /**
     * Shared by extend and update; the quote id is its only field.
     */
    data class ExtensionRequestBody(@SerializedName("quote_id") val quoteId: Long)

    /**
     * Sent under the keys lat and lng.
     */
    data class SessionLocation(
        @SerializedName("lat") val latitude: Double,
        @SerializedName("lng") val longitude: Double
    )

    /**
     * [paymentType] is "wallet", "paypal", a card type, or for a new wallet "offer" with its
     * [fundingSource] card or [payPalSource]; [id] is the wallet, card or offer.
     */
    data class SessionPayment(
        @SerializedName("id") val id: Long?,
        @SerializedName("type") val paymentType: String,
        @SerializedName("funding_source") val fundingSource: WalletFundingSource?,
        @SerializedName("paypal_source") val payPalSource: PayPalFundingSource?
    )

    /**
     * Names the card that funds a new wallet when the payment type is "offer".
     */
    data class WalletFundingSource(
        @SerializedName("card_id") val cardId: Long,
        @SerializedName("card_type") val cardType: String
    )

    /**
     * Has no fields, so it serializes as an empty JSON object; only whether it is set carries
     * meaning.
     */
    class PayPalFundingSource

    /**
     * type defaults to "validation", so callers set only the code.
     */
    data class ValidationSessionPayment(
        @SerializedName("validation_code") val validationCode: String,
        @SerializedName("type") val type: String = "validation"
    )

    /**
     * Both fields are nullable, so callers must handle a stop answer without a session or without
     * the canceled flag.
     */
    data class StopResponse(
        @SerializedName("session") val session: Session?,
        @SerializedName("canceled") val canceled: Boolean?
    )
}
