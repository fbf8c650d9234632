/*
 * Builds a working data layer (an API client whose token comes from the "parking" shared
 * preferences, an in-memory Room database, and quote and session repositories) and uses it to buy
 * parking sessions and read them back. park requests a quote and then starts a session on that
 * quote's id. park and session each block on await until a SUCCESS resource arrives. Call close
 * when done so the in-memory database is released.
 */
package io.parking.core

import android.content.Context
import androidx.room.Room
import io.parking.core.data.AppExecutors
import io.parking.core.data.Status
import io.parking.core.data.api.ApiClient
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.await
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionRepository.PaymentData
import io.parking.core.data.session.SessionRepository.SessionPaymentType
import io.parking.core.data.session.SessionService
import io.parking.core.utils.NtpClock

/** Parks (and reads sessions back) on the server as the signed-in user, through the data layer with the app's token. */
class ParkingHelper(context: Context) {
    private val executors = AppExecutors()
    private val api = ApiClient(context, TokenClient(context.getSharedPreferences("parking", Context.MODE_PRIVATE)), AuthorizationEventProvider())
    /**
     * allowMainThreadQueries lets the DAO run on whichever thread calls the repositories, the test
     * thread included.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, ParkingDb::class.java).allowMainThreadQueries().build()
    private val quotes = QuoteRepository(executors, api.create(QuoteService::class.java))
    val sessions = SessionRepository(executors, db.sessionDao(), api.create(SessionService::class.java))

    /** A session in zone 202 (by vehicle 1) paid with card 1. */
    fun park(minutes: Long = 120): Session {
        // The quote's id is what startSession is given. Each !! turns a missing result or missing
        // data into an exception.
        val quote = quotes.requestQuote(NtpClock.now(), minutes, 2, 1, null).await { it?.status == Status.SUCCESS }!!.data!!
        return sessions.startSession(quote.id, PaymentData(SessionPaymentType.CARD, 1, "visa", null, null), null, null)
                .await { it?.status == Status.SUCCESS }!!.data!!
    }

    fun session(id: Long): Session = sessions[id].await { it?.status == Status.SUCCESS }!!.data!!

    fun close() = db.close()
}
