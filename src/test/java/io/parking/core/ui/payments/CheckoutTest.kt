package io.parking.core.ui.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.AppHarness
import io.parking.core.data.AppExecutors
import io.parking.core.data.Status
import io.parking.core.data.api.ApiClient
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.api.ApiSuccessResponse
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.await
import io.parking.core.data.payments.cards.CardService
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionService
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerInstanceKey
import io.parking.core.utils.NtpClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Paying for a quote on the confirm screen, as quick park opens it from the active-sessions page,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    private val h = AppHarness()
    private val api by lazy {
        ApiClient(h.app, TokenClient(h.app.getSharedPreferences("parking", Context.MODE_PRIVATE)), AuthorizationEventProvider())
    }

    @After
    fun tearDown() = h.close()

    private fun <T> LiveData<ApiResponse<T>>.body() = (await { it != null } as ApiSuccessResponse<T>).body

    private fun quote(zoneId: Long, minutes: Long, spaceId: Long? = null, vehicleId: Long? = null): Quote =
        QuoteRepository(AppExecutors(), api.create(QuoteService::class.java))
            .requestQuote(NtpClock.now(), minutes, zoneId, vehicleId, spaceId)
            .await { it?.status == Status.SUCCESS }!!.data!!

    private fun sessions(): List<Session> = api.create(SessionService::class.java).getAll().body()

    private fun checkout(quote: Quote): Activity = h.launch(ControllerActivity::class.java,
        Intent(h.app, ControllerActivity::class.java)
            .putExtra("CONTROLLER_KEY", ControllerInstanceKey.CONFIRM_PAYMENT_CONTROLLER)
            .putExtra("QUICK_PARK_BUNDLE_KEY", bundleOf("QUOTE_ID" to quote.id, "ZONE_NAME" to "Main Street",
                "ZONE_NUMBER" to "101", "SPACE_OR_LPN" to "7")))

    private fun shown(activity: Activity, text: String) = h.waitUntil { h.texts(activity).any { text in it } }

    @Test
    fun paysByCardAndTheServerRecordsTheQuotesSession() {
        h.signInByEmail()
        val quote = quote(1, 90, spaceId = 10007)
        val screen = checkout(quote)
        shown(screen, "* 4242")
        h.click(screen, R.id.confirmButton)
        h.waitUntil { screen.isFinishing }

        val session = sessions().single()
        assertEquals(1L, session.card?.id)
        assertEquals(quote.startTime.toEpochSecond(), session.startTime.toEpochSecond())
        assertEquals(quote.endTime.toEpochSecond(), session.endTime.toEpochSecond())
        assertEquals(quote.paymentOptions!!.first().total, session.total)
    }
}
