/*
 * Declares the quote endpoints: create a quote from a QuoteRequest, fetch one by id, and apply a
 * validation code to an existing quote. Each returns the quote as a LiveData of ApiResponse. The
 * SerializedName keys give the request the server's snake_case field names, e.g. start_time and
 * zone_id. QuoteErrorType ties each refusal message the server sends to the string resource shown
 * to the user.
 */
package io.parking.core.data.quote

import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.api.ApiResponse
import org.threeten.bp.OffsetDateTime
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface QuoteService {

    /**
     * Creates a new quote. Its id is what getQuote and addValidationCode take afterwards.
     */
    @POST("/v1/parking/quotes")
    fun requestQuote(@Body request: QuoteRequest): LiveData<ApiResponse<Quote>>

    @GET("/v1/parking/quotes/{id}")
    fun getQuote(@Path("id") id: Long): LiveData<ApiResponse<Quote>>

    /**
     * The code goes in the body as {"code": ...}, and the quote id goes in the path.
     */
    @POST("/v1/parking/quotes/{id}/validation")
    fun addValidationCode(@Path("id") id: Long, @Body body: ValidationCodeBody): LiveData<ApiResponse<Quote>>

    /**
     * Parking for [duration] minutes from [startTime] in a zone (for a space or vehicle), or the
     * extension of [sessionId].
     */
    data class QuoteRequest(
        @SerializedName("start_time") val startTime: OffsetDateTime,
        @SerializedName("duration") val duration: Long,
        @SerializedName("zone_id") val zoneId: Long?,
        @SerializedName("vehicle_id") val vehicleId: Long?,
        @SerializedName("space_id") val spaceId: Long?,
        @SerializedName("session_id") val sessionId: Long?,
        @SerializedName("calculation_option") val calculationOption: String
    )

    /**
     * Wraps the code so the body is a JSON object rather than a bare string.
     */
    data class ValidationCodeBody(@SerializedName("code") val code: String)

    /**
     * The server's error messages for a refused quote ([errorType], verbatim) and the text shown
     * for each.
     */
    enum class QuoteErrorType(val errorType: String, @StringRes val errorString: Int) {
        // Matching must compare whole strings. "Validation code already used" is a prefix of
        // "Validation code already used by user", so a prefix test would pick the wrong entry.
        INVALID_SESSION("Invalid session", R.string.quote_error_invalid_session),
        INVALID_VEHICLE("Invalid vehicle", R.string.quote_error_invalid_vehicle),
        BAD_REQUEST("Bad request", R.string.quote_error_bad_request),
        ZONE_CLOSED("Zone closed", R.string.quote_error_zone_closed),
        SESSION_NOT_FOUND("Session not found", R.string.quote_error_session_not_found),
        ZONE_NOT_VEHICLE_BASED("Zone not vehicle based", R.string.quote_error_zone_not_vehicle_based),
        VALIDATION_NOT_ENABLED("Validation not enabled", R.string.quote_error_validation_not_enabled),
        VALIDATION_CODE_REUSE("Validation code already used", R.string.quote_error_validation_code_reuse),
        NOT_FOUND("Not found", R.string.quote_error_not_found),
        INVALID_VALIDATION_CODE("Invalid validation code", R.string.quote_error_invalid_validation_code),
        USER_VALIDATION_CODE_REUSE("Validation code already used by user", R.string.quote_error_user_validation_code_reuse),
        ARGUMENT_MISSING("Argument missing", R.string.quote_error_argument_missing),
        REQUEST_TIMED_OUT("Request timed out", R.string.quote_error_request_timed_out)
    }
}
