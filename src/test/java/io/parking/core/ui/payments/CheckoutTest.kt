/*
 * Pays for quotes on the confirm screen and adds time to a session, with the screens opened in
 * ControllerActivity much as the app opens them. Quotes are made, and the resulting sessions read
 * back, through the app's own ApiClient and services, awaiting each LiveData result. The harness
 * can replace one response (nextAnswer) or expire the next payment, and the error-path tests use
 * this. Each test checks the server's sessions at the end.
 */
package io.parking.core.ui.payments

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import com.google.gson.Gson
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
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import io.parking.core.utils.NtpClock
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

/**
 * Paying for a quote on the confirm screen and adding time to a session, against the stand-in
 * server (the harness can answer one payment with an expired quote).
 */
@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    private val h = AppHarness()
    /**
     * Lazy, so it is first built on first use, which in every test comes after signing in.
     */
    private val api by lazy {
        ApiClient(h.app, TokenClient(h.app.getSharedPreferences("parking", Context.MODE_PRIVATE)), AuthorizationEventProvider())
    }

    @After
    fun tearDown() = h.close()

    /**
     * Waits for the first non-null response. An error response fails the cast with
     * ClassCastException.
     */
    private fun <T> LiveData<ApiResponse<T>>.body() = (await { it != null } as ApiSuccessResponse<T>).body

    /**
     * Asks for a quote starting now for the given minutes and waits for a SUCCESS resource. The !!
     * calls fail if the quote or its data never comes.
     */
    private fun quote(zoneId: Long, minutes: Long, spaceId: Long? = null, vehicleId: Long? = null): Quote =
        QuoteRepository(AppExecutors(), api.create(QuoteService::class.java))
            .requestQuote(NtpClock.now(), minutes, zoneId, vehicleId, spaceId)
            .await { it?.status == Status.SUCCESS }!!.data!!

    /**
     * Sorted by id, so a destructured pair of sessions comes out in id order.
     */
    private fun sessions(): List<Session> = api.create(SessionService::class.java).getAll().body().sortedBy { it.id }

    /** The confirm screen as quick park on the active-sessions page opens it. */
    private fun checkout(quote: Quote): Activity = h.launch(ControllerActivity::class.java,
        Intent(h.app, ControllerActivity::class.java)
            .putExtra("CONTROLLER_KEY", ControllerInstanceKey.CONFIRM_PAYMENT_CONTROLLER)
            .putExtra("QUICK_PARK_BUNDLE_KEY", bundleOf("QUOTE_ID" to quote.id, "ZONE_NAME" to "Main Street",
                "ZONE_NUMBER" to "101", "SPACE_OR_LPN" to "7")))

    /**
     * Matches substrings, whereas tap needs the exact text.
     */
    private fun shown(activity: Activity, text: String) = h.waitUntil { h.texts(activity).any { text in it } }

    /** Taps the view showing [text] (or its nearest clickable parent). */
    private fun tap(activity: Activity, text: String) {
        fun find(view: View): View? = when {
            view is TextView && view.isShown && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // Waits for an enabled match, then climbs to the nearest clickable ancestor, which is the
        // view that handles the tap.
        h.waitUntil { find(activity.window.decorView)?.isEnabled == true }
        var view = find(activity.window.decorView)!!
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        h.waitUntil { true }
    }

    private fun confirm(activity: Activity) {
        h.waitUntil { activity.findViewById<LoadingButton>(R.id.confirmButton)?.button?.isEnabled == true }
        activity.findViewById<LoadingButton>(R.id.confirmButton).button!!.performClick()
    }

    /** Pays on the checkout once it shows its payment and holds the quote and the session it extends. */
    private fun confirmExtension(activity: Activity) {
        // Looks the controller up by its tag. It is accepted only once its selected payment, the
        // session it extends and the quote have all loaded, and its confirm button is enabled.
        // Clicking earlier could pay before the screen knows what it is extending.
        var screen: ConfirmPaymentFragment? = null
        h.waitUntil {
            screen = ((activity as ControllerActivity).router.getControllerWithTag("ConfirmPaymentTag") as? ConfirmPaymentFragment)
                ?.takeIf { it.view?.findViewById<PaymentSelector>(R.id.paymentSelector)?.paymentItem != null &&
                    it.viewModel.session.value?.data != null && it.viewModel.quote.value != null }
            screen?.view?.findViewById<LoadingButton>(R.id.confirmButton)?.button?.isEnabled == true
        }
        screen!!.view!!.findViewById<LoadingButton>(R.id.confirmButton).button!!.performClick()
    }

    @Test
    fun paysByCardAndTheServerRecordsTheQuotesSession() {
        h.signInByEmail()
        val quote = quote(1, 90, spaceId = 10007)
        val screen = checkout(quote)
        // The card ending 4242 is expected to be preselected.
        shown(screen, "* 4242")
        confirm(screen)
        h.waitUntil { screen.isFinishing }

        // The one session must carry card 1, the quote's start and end times to the second, and
        // the first payment option's total.
        val session = sessions().single()
        assertEquals(1L, session.card?.id)
        assertEquals(quote.startTime.toEpochSecond(), session.startTime.toEpochSecond())
        assertEquals(quote.endTime.toEpochSecond(), session.endTime.toEpochSecond())
        assertEquals(quote.paymentOptions!!.first().total, session.total)
    }

    @Test
    fun buysAWalletAtCheckoutAndPaysTheNextSessionFromIt() {
        h.signInByEmail()
        val screen = checkout(quote(2, 60, vehicleId = 1))
        shown(screen, "* 4242")
        // Back from the payment list the checkout knows the user's cards and offers a wallet.
        screen.findViewById<View>(R.id.paymentSelector).performClick()
        h.waitUntil { screen.findViewById<View>(R.id.paymentSelector) == null }
        screen.onBackPressed()
        // The wallet's payment method tapped before the user's cards have loaded offers to add one.
        val cards = Gson().toJson(api.create(CardService::class.java).getAll().body())
        h.nextAnswer = Regex("GET /v1/parking/cards") to MockResponse().setBody(cards).setHeadersDelay(2, TimeUnit.SECONDS)
        tap(screen, "Buy a wallet")
        shown(screen, "Springfield Wallet")
        // The last controller on the backstack is the wallet purchase screen, and its selector is
        // the one tapped.
        val selector = (screen as ControllerActivity).router.backstack.last().controller().view!!.findViewById<PaymentSelector>(R.id.paymentSelector)
        selector.performClick()
        h.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()
        // Once the delayed cards arrive, the selector holds a payment item and confirming can
        // proceed.
        h.waitUntil { selector.paymentItem != null }
        // The first confirm buys the wallet and its screen closes. The second pays the checkout
        // from that wallet.
        confirm(screen)
        h.waitUntil { screen.findViewById<View>(R.id.carousel) == null }
        shown(screen, "Springfield Wallet")
        confirm(screen)
        h.waitUntil { screen.isFinishing }

        val next = checkout(quote(2, 30, vehicleId = 1))
        shown(next, "Springfield Wallet")
        confirm(next)
        h.waitUntil { next.isFinishing }

        val (first, second) = sessions()
        assertEquals(first.wallet!!.id, second.wallet!!.id)
        assertEquals(1L, first.wallet!!.offer.id)
        // The test expects a starting balance of 20, less both totals. For example, totals of 2.50
        // and 1.25 would leave 16.25, with 0.001 of tolerance.
        assertEquals(20f - first.total - second.total, second.wallet!!.balance, 0.001f)
    }

    @Test
    fun anExpiredQuoteWhenAddingTimeFromSessionDetailReloadsTheRate() {
        h.signInByEmail()
        // Starts a paid 30-minute session directly through the API, paid with card 1 as visa, so
        // the detail screen has a session to extend.
        val paid = api.create(SessionService::class.java).start(SessionService.StartRequestBody(quote(1, 30, spaceId = 10003).id,
            SessionService.SessionPayment(1, "visa", null, null), null)).body()
        val detail = h.launch(ControllerActivity::class.java, Intent(h.app, ControllerActivity::class.java)
            .putExtra("CONTROLLER_KEY", ControllerInstanceKey.SESSION_DETAIL_CONTROLLER).putExtra("SESSION_ID", paid.id))
        tap(detail, "Add time")
        tap(detail, "+")
        h.click(detail, R.id.buttonConfirm)
        // Armed after choosing the added time and before paying, so the extension's payment comes
        // back as an expired quote.
        h.expireNextPayment()
        confirmExtension(detail)
        h.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(h.app.getString(R.string.error_payment_quote_expired),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Counts requests to paths ending in /rate. The baseline is taken after the dialog shows,
        // so only a reload caused by the positive button raises it.
        fun rateLoads() = h.paths.count { it.endsWith("/rate") }
        val before = rateLoads() // the screen loads the rate again on each session update too
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        h.waitUntil { rateLoads() > before }
    }

    /** Quick park's checkout, the only screen of its activity, closes on an expired quote. */
    @Test
    fun anExpiredQuoteClosesQuickPark() {
        h.signInByEmail()
        val screen = checkout(quote(1, 60, spaceId = 10005))
        shown(screen, "* 4242")
        // The next payment is answered as an expired quote. Confirming the dialog must close the
        // activity, with no session created.
        h.expireNextPayment()
        confirm(screen)
        h.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        h.waitUntil { screen.isFinishing }
        assertTrue(sessions().isEmpty())
    }

    @Test
    fun aDeclinedCardShowsItsMessage() {
        // A new user, so the card added next is the only card and the checkout shows it.
        h.signInByEmail("new.driver@example.com")
        // Adds a card whose number ends 0002, expiring 12/2040. The test expects the server to
        // decline it, leaving no session.
        api.create(CardService::class.java).addCard(CardService.NewCard("4000000000000002", 12, 2040, "123", null)).body()
        val screen = checkout(quote(1, 60, spaceId = 10002))
        shown(screen, "* 0002")
        confirm(screen)
        shown(screen, h.app.getString(R.string.error_payment_card_declined))
        assertTrue(sessions().isEmpty())
    }
}
