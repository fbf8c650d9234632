/*
 * Fetches quotes through QuoteService and keeps every quote it receives in an in-memory map keyed
 * by quote id. requestQuote and addValidationCode return the server's Resource stream and store
 * the quote as a side effect. getQuote serves a stored quote at once and goes to the server only
 * for an id it does not hold. The map is the only state these paths share.
 */
package io.parking.core.data.quote

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.api.ApiResponse
import org.threeten.bp.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap

/**
 * Quotes live on the server for a short time; the ones fetched here are remembered so the payment
 * screens can read them again by id.
 */
class QuoteRepository(
    private val appExecutors: AppExecutors,
    private val service: QuoteService
) {
    /**
     * A concurrent map, because the resources' callbacks write it while getQuote reads it, with no
     * other locking. Entries here are only added or replaced, never removed.
     */
    private val quotes = ConcurrentHashMap<Long, Quote>()

    /**
     * durationMinutes is sent unchanged as duration. A sessionId asks for the price of extending
     * that session. calculationOption travels as its value string, e.g. QuickPark as "quick_park".
     */
    fun requestQuote(
        startTime: OffsetDateTime,
        durationMinutes: Long,
        zoneId: Long?,
        vehicleId: Long?,
        spaceId: Long?,
        sessionId: Long? = null,
        calculationOption: CalculationOption = CalculationOption.Standard
    ): LiveData<Resource<Quote>> = object : NetworkUnboundResource<Quote>(appExecutors) {
        override fun saveCallResult(item: Quote) {
            quotes[item.id] = item
        }

        override fun createCall(): LiveData<ApiResponse<Quote>> = service.requestQuote(
            QuoteService.QuoteRequest(startTime, durationMinutes, zoneId, vehicleId, spaceId, sessionId,
                calculationOption.value))
    }.asLiveData()

    /**
     * The quote with this id: the remembered one at once, else as fetched (nothing on failure).
     */
    fun getQuote(id: Long): LiveData<Quote> {
        val result = MediatorLiveData<Quote>()
        val known = quotes[id]
        // Setting value directly is LiveData's main-thread path, so a cached quote must be
        // requested on the main thread. The returned LiveData then holds it before anyone
        // observes.
        if (known != null) {
            result.value = known
        } else {
            val fetch = object : NetworkUnboundResource<Quote>(appExecutors) {
                override fun saveCallResult(item: Quote) {
                    quotes[item.id] = item
                }

                override fun createCall(): LiveData<ApiResponse<Quote>> = service.getQuote(id)
            }.asLiveData()
            // Only SUCCESS results are forwarded, so loading and error states never reach the
            // caller. The source is observed only while result itself has active observers.
            result.addSource(fetch) {
                if (it.status == Status.SUCCESS) result.value = it.data
            }
        }
        return result
    }

    /**
     * Applies a validation code to a quote; the repriced quote replaces the remembered one.
     */
    fun addValidationCode(quoteId: Long, code: String): LiveData<Resource<Quote>> =
        object : NetworkUnboundResource<Quote>(appExecutors) {
            override fun saveCallResult(item: Quote) {
                quotes[item.id] = item
            }

            override fun createCall(): LiveData<ApiResponse<Quote>> =
                service.addValidationCode(quoteId, QuoteService.ValidationCodeBody(code))
        }.asLiveData()
}
