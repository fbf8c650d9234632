/*
 * Tests the session detail screen. openDetail signs in, parks through ParkingHelper, optionally
 * stops that session through the sessions API, then starts the main activity, taps its active
 * session card and waits for the detail to show its main action. The tests then tap rows by their
 * text and check both the UI and the session read back from ParkingHelper. The main activity is
 * kept in a field because the stop test checks it after the detail has closed.
 */
package io.parking.core.ui.actions

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.AppHarness
import io.parking.core.ParkingHelper
import io.parking.core.data.Status
import io.parking.core.data.await
import io.parking.core.ui.widgets.notification.NotificationQueue
import io.parking.core.utils.NtpClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The session detail, opened by tapping a session on the active-sessions page. */
@RunWith(RobolectricTestRunner::class)
class HistoryDetailTest {
    private val harness = AppHarness()
    /**
     * Built lazily from the harness's app on first use; tearDown closes it before closing the
     * harness.
     */
    private val parking by lazy { ParkingHelper(harness.app) }

    @After
    fun tearDown() {
        parking.close()
        harness.close()
    }

    private lateinit var main: Activity

    private fun openDetail(stopFirst: Boolean = false): Pair<Long, Activity> {
        harness.signInByEmail()
        val id = parking.park(60).id
        // The stop is awaited until its status is SUCCESS, so the detail opens on an ended
        // session.
        if (stopFirst) parking.sessions.stopParking(id).await { it?.status == Status.SUCCESS }
        main = harness.start()
        harness.waitUntil { main.findViewById<View>(R.id.activeSessionCard) != null }
        main.findViewById<View>(R.id.activeSessionCard).performClick()
        val detail = harness.follow()
        // The detail is ready when its main action shows: "Email receipt" for an ended session,
        // "Stop parking" for an active one.
        harness.waitUntil { harness.texts(detail).contains(if (stopFirst) "Email receipt" else "Stop parking") }
        return id to detail
    }

    /** Taps the row or tile showing [text]. */
    private fun tap(activity: Activity, text: String) {
        // Finds the first TextView with exactly this text in depth-first order; the click goes to
        // that view or to its nearest ancestor that has a click listener.
        var view: View = find(activity.window.decorView) { it is TextView && it.text.toString() == text }!!
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    /**
     * Searches depth first, each view before its children, and returns the first match, or null
     * when no view in the tree matches.
     */
    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), match) }.firstOrNull()
        else -> null
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The detail closes with the stop, its total still shown; the main screen stops counting the session down. */
    @Test
    fun stopParkingEndsTheSessionAndShowsTheTotal() {
        val (id, detail) = openDetail()
        tap(detail, "Stop parking")
        dialog().findViewById<View>(R.id.buttonConfirm)!!.performClick()
        // Stopping closes the detail. The toast begins with the total, and the session's end time
        // must be no later than the NTP clock's current time.
        harness.waitUntil { detail.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Parking stopped. Total: $"))
        assertFalse(parking.session(id).endTime.isAfter(NtpClock.now()))
        // Once the session is stopped, no text on the main screen may end with " left", meaning
        // the main screen no longer counts the session down.
        harness.waitUntil { harness.texts(main).none { it.endsWith(" left") } }
    }

    @Test
    fun receiptsOfAnEndedSessionAreEmailed() {
        val (_, detail) = openDetail(stopFirst = true)
        // The stay history titles the early exit "Stop parking"; the action tiles must not offer it.
        assertNull(find(detail.findViewById(R.id.carousel)) { it is TextView && it.text.toString() == "Stop parking" })
        tap(detail, "Email receipt")
        harness.waitUntil { harness.texts(detail).contains("The receipt was sent to your email") }
    }

    /** A wrong code is refused in the dialog with the server's reason; a good one discounts the session. */
    @Test
    fun validationCodeIsRedeemed() {
        val (id, detail) = openDetail()
        // The total is read before redeeming so the good code's discount can be compared against
        // it.
        val total = parking.session(id).total
        detail.findViewById<View>(R.id.redeemButton).performClick()
        val dialog = dialog()
        val code = dialog.findViewById<EditText>(R.id.validationCodeEditText)!!
        code.setText("NOPE1")
        dialog.findViewById<View>(R.id.buttonConfirm)!!.performClick()
        harness.waitUntil { harness.texts(detail).contains("This validation code is not valid.") }
        // The banner shows the message ending in a period, while the field's error reads without
        // one; both are checked.
        assertEquals("This validation code is not valid", dialog.findViewById<TextInputLayout>(R.id.validationTextInputLayout)!!.error)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NotificationQueue.DISPLAY_MS)) // the error banner runs its time

        // The same dialog and field take the second code; a good code closes the dialog and lowers
        // the total read earlier.
        code.setText("HALF")
        dialog.findViewById<View>(R.id.buttonConfirm)!!.performClick()
        harness.waitUntil { harness.texts(detail).contains("Validation code HALF applied") }
        assertFalse(dialog.isShowing)
        assertTrue(parking.session(id).total < total)
    }
}
