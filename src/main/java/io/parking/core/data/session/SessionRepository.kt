/*
 * Turns session requests into LiveData of Resource by wrapping SessionDao queries and
 * SessionService calls in NetworkBoundResource or NetworkUnboundResource objects that run on
 * AppExecutors. Read methods pair a database query with a network call and store what the server
 * returns. The write methods (start, extend, update, stop) send one request and save the returned
 * session through dao.save. All the startSession overloads funnel into two private builders, and
 * PaymentData maps the chosen payment to the request's payment object.
 */
package io.parking.core.data.session

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkBoundResource
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.data.zone.Zone
import io.parking.core.utils.Time

/**
 * Keeps no mutable state; each public method returns a new LiveData on every call.
 */
class SessionRepository(
    val appExecutors: AppExecutors,
    val dao: SessionDao,
    val service: SessionService
) {
    /**
     * Derives zones from an already-loaded session list without any network call. The zones are
     * built on the disk executor and published back on the main thread, since LiveData.setValue
     * must run there.
     */
    fun getRecentZones(sessionsResource: Resource<List<Session>>?): LiveData<Resource<List<Zone>>> {
        val result = MutableLiveData<Resource<List<Zone>>>()
        when (sessionsResource?.status) {
            Status.SUCCESS -> {
                // Loading is posted at once, so observers see a state before the background work
                // finishes.
                result.value = Resource.loading(null)
                appExecutors.diskIO().execute {
                    val zones = getRecentZones(sessionsResource.data)
                    appExecutors.mainThread().execute {
                        result.value = Resource.success(zones)
                    }
                }
            }

            // An error passes on the session error message with an empty zone list rather than
            // null data.
            Status.ERROR -> result.value = Resource.error(sessionsResource.message, listOf(), null)
            Status.LOADING -> result.value = Resource.loading(null)
            // With no resource at all, nothing is posted, so observers get no value from this
            // LiveData.
            null -> return result
        }
        return result
    }

    /**
     * Sends the chosen quote for an existing session to the extend endpoint, then saves the
     * returned session with dao.save.
     */
    fun extendSession(sessionId: Long, quoteId: Long): LiveData<Resource<Session>> {
        return object : NetworkUnboundResource<Session>(appExecutors) {
            override fun saveCallResult(item: Session) {
                dao.save(item)
            }

            override fun createCall(): LiveData<ApiResponse<Session>> {
                val body = SessionService.ExtensionRequestBody(quoteId)
                return service.extend(sessionId, body)
            }
        }.asLiveData()
    }

    /**
     * Reads the stored row through dao.getSession and always requests the server copy, which is
     * written back with dao.insert.
     */
    operator fun get(sessionId: Long): LiveData<Resource<Session>> {
        return object : NetworkBoundResource<Session, Session>(appExecutors) {
            override fun shouldFetch(data: Session?): Boolean = true

            override fun saveCallResult(item: Session) {
                dao.insert(item)
            }

            override fun loadFromDb(): LiveData<Session?> {
                return dao.getSession(sessionId)
            }

            override fun createCall(): LiveData<ApiResponse<Session>> {
                return service.getById(sessionId)
            }
        }.asLiveData()
    }

    /**
     * The flag is passed straight to the resource, so the caller decides whether the server list
     * is requested. The local side always comes from getActiveSessions.
     */
    fun getActiveSessionsAsLiveData(shouldFetch: Boolean = true) : LiveData<Resource<List<Session>>> {
        return object : NetworkBoundResource<List<Session>, List<Session>>(appExecutors) {
            override fun shouldFetch(data: List<Session>?) = shouldFetch

            override fun saveCallResult(item: List<Session>) {
                // The spread operator turns the list into the DAO's varargs.
                dao.insert(*item.toTypedArray())
            }

            override fun loadFromDb(): LiveData<List<Session>?> {
                // Sessions that ended within the last 30 minutes are still included
                val time = Time.currentDateTime().minusMinutes(30)
                return dao.getActiveSessions(time)
            }

            override fun createCall(): LiveData<ApiResponse<List<Session>>> {
                return service.getAll()
            }
        }.asLiveData()
    }

    /**
     * The JvmName is needed because the property's default JVM getter would be getAll(), which
     * clashes with the getAll function below.
     */
    @get:JvmName("allSessions")
    val all: LiveData<Resource<List<Session>>> get() = getAll()

    fun getAll(): LiveData<Resource<List<Session>>> {
        return object : NetworkBoundResource<List<Session>, List<Session>>(appExecutors) {
            override fun shouldFetch(data: List<Session>?): Boolean = true

            override fun saveCallResult(item: List<Session>) {
                dao.insert(*item.toTypedArray())
            }

            override fun loadFromDb(): LiveData<List<Session>?> {
                return dao.getSessions()
            }

            override fun createCall(): LiveData<ApiResponse<List<Session>>> {
                return service.getAll()
            }
        }.asLiveData()
    }

    /**
     * The network side downloads the full session list and stores all of it. The DAO query then
     * picks out the expired ones.
     */
    fun getExpired(): LiveData<Resource<List<Session>>> {
        return object : NetworkBoundResource<List<Session>, List<Session>>(appExecutors) {
            override fun shouldFetch(data: List<Session>?): Boolean = true

            override fun saveCallResult(item: List<Session>) {
                dao.insert(*item.toTypedArray())
            }

            override fun loadFromDb(): LiveData<List<Session>?> {
                return dao.getExpiredSessions()
            }

            override fun createCall(): LiveData<ApiResponse<List<Session>>> {
                return service.getAll()
            }
        }.asLiveData()
    }

    /**
     * Picks the active session that ends next. Example: at 10:30, with sessions ending at 10:20
     * and 10:50, the filter drops 10:20 and the 10:50 one is returned. With no future end time or
     * no data yet, the result is null.
     */
    fun getSessionExpiringFirst(shouldFetch: Boolean): LiveData<Session?> {
        return Transformations.map(getActiveSessionsAsLiveData(shouldFetch)) { resource ->
            resource?.data
                ?.filter { it.endTime.isAfter(Time.currentDateTime()) }
                ?.sortedBy { it.endTime }
                ?.firstOrNull()
        }
    }

    /**
     * Only asks the server to send receipts for zoneId; the response is not stored, so
     * saveCallResult stays empty.
     */
    fun sendReceipts(zoneId: Long): LiveData<Resource<Any>> {
        return object : NetworkUnboundResource<Any>(appExecutors) {
            override fun saveCallResult(item: Any) {
            }

            override fun createCall(): LiveData<ApiResponse<Any>> {
                return service.sendReceipts(zoneId)
            }
        }.asLiveData()
    }

    /**
     * A location is attached only when both coordinates are present, so one missing coordinate
     * drops it entirely. A FREE payment gives a null payment here.
     */
    fun startSession(
        quoteId: Long,
        paymentData: PaymentData,
        latitude: Double?,
        longitude: Double?
    ): LiveData<Resource<Session>> {
        val payment = paymentData.toSessionPayment()
        val location = if (latitude != null && longitude != null) {
            SessionService.SessionLocation(latitude, longitude)
        } else null

        val body = SessionService.StartRequestBody(quoteId, payment, location)
        return startSession(body)
    }

    /**
     * Starts with no payment object, the same body shape a FREE payment produces.
     */
    fun startSession(
        quoteId: Long,
        latitude: Double?,
        longitude: Double?
    ): LiveData<Resource<Session>> {
        val location = if (latitude != null && longitude != null) {
            SessionService.SessionLocation(latitude, longitude)
        } else null

        val body = SessionService.StartRequestBody(quoteId, null, location)
        return startSession(body)
    }

    /**
     * A validation-code start uses its own body type, so it reaches the ValidationStartRequestBody
     * overload of the private builder.
     */
    fun startSession(
        quoteId: Long,
        validationCode: String,
        latitude: Double?,
        longitude: Double?
    ): LiveData<Resource<Session>> {
        val location = if (latitude != null && longitude != null) {
            SessionService.SessionLocation(latitude, longitude)
        } else null

        val payment = SessionService.ValidationSessionPayment(validationCode)
        val body = SessionService.ValidationStartRequestBody(quoteId, payment, location)
        return startSession(body)
    }

    /**
     * Both private builders post the body once and save the returned session. Overload resolution
     * on the body's static type picks which one runs.
     */
    private fun startSession(body: SessionService.StartRequestBody): LiveData<Resource<Session>> {
        return object : NetworkUnboundResource<Session>(appExecutors) {
            override fun saveCallResult(item: Session) {
                dao.save(item)
            }

            override fun createCall(): LiveData<ApiResponse<Session>> {
                return service.start(body)
            }
        }.asLiveData()
    }

    private fun startSession(body: SessionService.ValidationStartRequestBody)
            : LiveData<Resource<Session>> {
        return object : NetworkUnboundResource<Session>(appExecutors) {
            override fun saveCallResult(item: Session) {
                dao.save(item)
            }

            override fun createCall(): LiveData<ApiResponse<Session>> {
                return service.start(body)
            }
        }.asLiveData()
    }

    fun stopParking(id: Long): LiveData<Resource<SessionService.StopResponse>> {
        return object : NetworkUnboundResource<SessionService.StopResponse>(appExecutors) {
            /** The stopped session is stored, so the screens that follow it see it end. */
            override fun saveCallResult(item: SessionService.StopResponse) {
                // A stop response may carry no session; then nothing is saved.
                item.session?.let { dao.save(it) }
            }

            override fun createCall(): LiveData<ApiResponse<SessionService.StopResponse>> {
                return service.stop(id)
            }
        }.asLiveData()
    }

    /**
     * Sends the same request body as extendSession, but to service.update.
     */
    fun updateSession(sessionId: Long, quoteId: Long): LiveData<Resource<Session>> {
        return object : NetworkUnboundResource<Session>(appExecutors) {
            override fun saveCallResult(item: Session) {
                dao.save(item)
            }

            override fun createCall(): LiveData<ApiResponse<Session>> {
                val body = SessionService.ExtensionRequestBody(quoteId)
                return service.update(sessionId, body)
            }
        }.asLiveData()
    }

    /**
     * Keeps the first occurrence of each zone id, in list order, and at most RECENT_ZONE_QUANTITY
     * of them. Example: zones with ids 5, 5, 8, 3 give 5 and 8. Null input gives an empty list.
     */
    private fun getRecentZones(sessions: List<Session>?): List<Zone> {
        val zones = sessions
            ?.map { it.zone }
            ?.distinctBy { it.id }
            ?.take(RECENT_ZONE_QUANTITY)
        return zones ?: listOf()
    }

    /**
     * The payment choices that PaymentData converts into a request payment.
     */
    enum class SessionPaymentType {
        WALLET,
        CARD,
        NEW_WALLET,
        PAYPAL,
        FREE
    }

    data class PaymentData(
        val paymentType: SessionPaymentType,
        val cardId: Long?,
        val cardType: String?,
        val walletId: Long?,
        val walletItem: WalletPurchaseData?
    ) {
        /**
         * WALLET pairs walletId with "wallet". CARD sends the lowercased card type, or an empty
         * string when it is missing.
         */
        fun toSessionPayment(): SessionService.SessionPayment? {
            return when (paymentType) {
                SessionPaymentType.WALLET -> SessionService.SessionPayment(
                    walletId,
                    "wallet",
                    null,
                    null
                )

                SessionPaymentType.CARD -> SessionService.SessionPayment(
                    id = cardId,
                    paymentType = cardType?.lowercase() ?: "",
                    null,
                    null
                )

                SessionPaymentType.NEW_WALLET -> {
                    // PayPal is detected by an exact, case-sensitive match on the wallet item's
                    // card type. Any other value, including null, funds the purchase from a card,
                    // using cardId 0 and an empty type when the wallet item is missing.
                    val isPayPal = walletItem?.cardType == "paypal"
                    val fundingSource =
                        if (!isPayPal) SessionService.WalletFundingSource(
                            cardId = walletItem?.cardId ?: 0,
                            cardType = walletItem?.cardType ?: ""
                        ) else null
                    val payPalSource =
                        if (isPayPal) SessionService.PayPalFundingSource() else null

                    SessionService.SessionPayment(
                        id = walletItem?.offerId,
                        paymentType = walletItem?.type?.lowercase() ?: "",
                        fundingSource,
                        payPalSource
                    )
                }

                // PayPal sends no id, only the type string.
                SessionPaymentType.PAYPAL -> SessionService.SessionPayment(
                    id = null,
                    paymentType = "paypal",
                    null,
                    null
                )
                // FREE yields no payment, so the start body carries a null payment.
                SessionPaymentType.FREE -> null
            }
        }
    }

    companion object {
        /**
         * The upper bound on the number of zones returned by getRecentZones.
         */
        const val RECENT_ZONE_QUANTITY = 2
    }
}
