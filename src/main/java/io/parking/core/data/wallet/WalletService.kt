/*
 * Retrofit declarations for the parking wallet endpoints, each returning LiveData of ApiResponse
 * so repositories can observe the call. Reads use GET, and the one write, updateWallet, sends an
 * UpdateWalletBody with PATCH.
 */
package io.parking.core.data.wallet

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.session.SessionService
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.PATCH

interface WalletService {

    @GET("/v1/parking/wallets")
    fun getAll(): LiveData<ApiResponse<List<Wallet>>>

    @GET("/v1/parking/wallets/offers")
    fun getOffersForZone(@Query("zone_id") zoneId: Int): LiveData<ApiResponse<List<Offer>>>

    @GET("/v1/parking/wallets/{id}")
    fun get(@Path("id") id: Long): LiveData<ApiResponse<Wallet>>

    @PATCH("/v1/parking/wallets/{id}")
    fun updateWallet(@Path("id") walletId: Long, @Body body: UpdateWalletBody):
            LiveData<ApiResponse<Wallet>>

    /**
     * Gson writes these fields under the snake_case names given in SerializedName; payment and
     * rechargeAmount may be null.
     */
    data class UpdateWalletBody(@SerializedName("payment") val payment: SessionService.SessionPayment?,
                                @SerializedName("auto_recharge") var autoRecharge: Boolean,
                                @SerializedName("recharge_amount") var rechargeAmount: Float?)

    @GET("/v1/parking/wallets/{id}/transactions")
    fun getTransactions(@Path("id") walletId: Long): LiveData<ApiResponse<List<Wallet.Transaction>>>

    /**
     * Same path as getAll, narrowed by the zone_id query parameter.
     */
    @GET("/v1/parking/wallets")
    fun getWalletsForZone(@Query("zone_id") zoneId: Long): LiveData<ApiResponse<List<Wallet>>>

}
