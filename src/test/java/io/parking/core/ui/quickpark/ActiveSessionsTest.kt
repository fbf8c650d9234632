/*
 * Runs the signed-in app end to end under Robolectric against sessions parked through
 * ParkingHelper, reading screens as text and following the activities they start. openMainScreen
 * and openAddTime park first and start the main screen after, so the sessions already exist when
 * it loads. payOnCheckout then waits for the checkout's session, card and enabled button before
 * paying, and an extension is proven by the end time read back through parking.session.
 */
package io.parking.core.ui.quickpark

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import android.view.View
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.AppHarness
import io.parking.core.ParkingHelper
import io.parking.core.data.session.Session
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerInstanceKey
import io.parking.core.ui.payments.ConfirmPaymentFragment
import io.parking.core.ui.widgets.LoadingButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class ActiveSessionsTest {
    private val harness = AppHarness()
    private val parking by lazy { ParkingHelper(harness.app) }

    @After
    fun tearDown() {
        parking.close()
        harness.close()
    }

    /**
     * Each vararg value parks one session of that many minutes; with none, the account has no
     * sessions at all.
     */
    private fun openMainScreen(vararg minutes: Long): Activity {
        harness.signInByEmail()
        minutes.forEach { parking.park(it) }
        return harness.start()
    }

    /** Two like sessions: both listed with their time left, and a quick-park card that quotes and opens the checkout. */
    @Test
    fun listsActiveSessionsAndRepeatsOneByQuickPark() {
        // Two identical 120-minute sessions, so quick park has a repeated one to offer.
        val main = openMainScreen(120, 120)
        // The screen fills in asynchronously, so this waits until both sessions show their time
        // left before the texts are read.
        harness.waitUntil { harness.texts(main).count { it.endsWith(" left") } == 2 }
        val texts = harness.texts(main)
        assertEquals(2, texts.count { it == "202 Civic Center Lot" })
        // "2 hrs 0 min" is the 120 minutes that were parked.
        assertTrue(texts.containsAll(listOf("Active sessions", "Quick park", "Zone 202", "ABC123 (IL)", "2 hrs 0 min")))

        main.findViewById<View>(R.id.backgroundCard).performClick()
        val checkout = harness.follow()
        assertTrue(checkout is ControllerActivity)
        assertEquals(ControllerInstanceKey.CONFIRM_PAYMENT_CONTROLLER, checkout.intent.getSerializableExtra("CONTROLLER_KEY"))
        val quickPark = checkout.intent.getBundleExtra("QUICK_PARK_BUNDLE_KEY")!!
        // Only checks that a quote was created for the checkout; its value is not fixed.
        assertTrue(quickPark.getLong("QUOTE_ID") > 0)
        assertEquals("202", quickPark.getString("ZONE_NUMBER"))
    }

    /** A session on its own is not repeated; with none, the page says so. */
    @Test
    fun quickParkNeedsARepeatedSessionAndTheEmptyPageSaysSo() {
        val main = openMainScreen()
        harness.waitUntil { harness.texts(main).any { it.startsWith("You have no active parking sessions") } }
        parking.park(60)
        // A fresh main screen, started after the single session exists.
        val again = harness.start()
        harness.waitUntil { harness.texts(again).any { it.endsWith(" left") } }
        assertTrue("Quick park" !in harness.texts(again))
        assertEquals(null, again.findViewById<View>(R.id.backgroundCard))
        // Without the card, no checkout is started either.
        assertEquals(null, shadowOf(harness.app).nextStartedActivity)
    }

    /** Opens "add time" on the card of a new two-hour session, on the main screen, until its first duration shows. */
    private fun openAddTime(): Pair<Session, FragmentActivity> {
        harness.signInByEmail()
        val session = parking.park(120)
        val main = harness.start() as FragmentActivity
        harness.waitUntil { main.findViewById<View>(R.id.addTimeButton)?.isShown == true }
        main.findViewById<View>(R.id.addTimeButton).performClick()
        // The expected label is the session's end plus the first 30-minute block, formatted as
        // HH:mm in America/Chicago; an end of 13:45 there gives "until 14:15".
        val until = DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochSecond(session.endTime.toEpochSecond())
            .plus(Duration.ofMinutes(30)).atZone(ZoneId.of("America/Chicago")))
        harness.waitUntil { harness.texts(main).any { it.endsWith("until $until") } }
        return session to main
    }

    /** Pays on the checkout that add time opens, once it shows the session's card. */
    private fun payOnCheckout(main: Activity): ControllerActivity {
        harness.click(main, R.id.buttonConfirm)
        val checkout = harness.follow() as ControllerActivity
        // Waits for the checkout's controller, found by its router tag, to hold the session in its
        // view model; the safe cast and calls give null until it is attached.
        harness.waitUntil { (checkout.router.getControllerWithTag("ConfirmPaymentTag") as? ConfirmPaymentFragment)?.viewModel?.session?.value?.data != null }
        // Then waits for the card ending 4242 and an enabled confirm button, since clicking
        // earlier would pay nothing.
        harness.waitUntil { harness.texts(checkout).any { "* 4242" in it } }
        harness.waitUntil { checkout.findViewById<LoadingButton>(R.id.confirmButton)?.button?.isEnabled == true }
        checkout.findViewById<LoadingButton>(R.id.confirmButton).button!!.performClick()
        return checkout
    }

    /** "Add time" on a session's card: the first duration, from the session's end, its quote paid with the session's card, the session extended on the server. */
    @Test
    fun addTimeOnTheCardExtendsTheSession() {
        val (session, main) = openAddTime()
        payOnCheckout(main)
        // Waits for the server's end time to move before comparing exact seconds.
        harness.waitUntil { parking.session(session.id).endTime.isAfter(session.endTime) }
        // The picker starts at the zone's first 30-minute block.
        assertEquals(session.endTime.plusMinutes(30).toEpochSecond(), parking.session(session.id).endTime.toEpochSecond())
    }

    /** The rate is loaded once for the session; after a quote expired at checkout add time is still there to pay again, and closes once paid. */
    @Test
    fun anExpiredQuoteReturnsToAddTimeToPayAgain() {
        val (session, main) = openAddTime()
        // By now the main screen has fetched the session itself.
        harness.waitUntil { harness.paths.any { it.endsWith("/sessions/${session.id}") } }
        Thread.sleep(500) // the session's fetched value reaches add time too
        harness.waitUntil { true }
        // Exactly one rate request has been made for this session so far.
        assertEquals(1, harness.paths.count { it.endsWith("/sessions/${session.id}/rate") })

        // The next payment fails as an expired quote, which raises the alert waited for below.
        harness.expireNextPayment()
        val checkout = payOnCheckout(main)
        // Pressing the alert's positive button closes the checkout, while the add-time screen on
        // main stays open.
        harness.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        harness.waitUntil { checkout.isFinishing }
        // Paying again from the same main screen succeeds this time.
        payOnCheckout(main)
        harness.waitUntil { parking.session(session.id).endTime.isAfter(session.endTime) }
        // Add time is removed once the payment went through.
        harness.waitUntil { main.supportFragmentManager.findFragmentByTag("ADD_TIME_FRAGMENT") == null }
    }
}
