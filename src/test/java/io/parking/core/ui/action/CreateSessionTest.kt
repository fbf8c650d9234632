/*
 * Runs the create-session flow end to end under Robolectric. Each test signs in through
 * AppHarness, taps new session on the main screen, then works through the CreateSessionController
 * screens by finding and clicking real views. The helpers share one pattern: settle polls a
 * condition while advancing the main looper, and each step waits through it for the next screen or
 * view before clicking. Results are read back from the controller's view model, mostly from the
 * quote built when park reaches the payment screen; the quote's start and end times give its
 * length in minutes.
 */
package io.parking.core.ui.action

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.AppHarness
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.payments.ConfirmPaymentFragment
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.numberpad.NumberPad
import io.passportlabs.ui.ratepicker.RatePickerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The create-session jobs from the main screen's "new session": zone, space or vehicle, duration,
 * then the quote for what was picked on the payment screen.
 */
@RunWith(RobolectricTestRunner::class)
class CreateSessionTest {
    /**
     * Shared by all the helpers and closed after each test.
     */
    private val harness = AppHarness()

    @After
    fun tearDown() = harness.close()

    /** Runs the main looper with time passing (scene transitions start on a frame). */
    private fun settle(condition: () -> Boolean) {
        // Polls for at most 15 seconds of wall time, then fails the test with "timed out".
        val end = System.currentTimeMillis() + 15_000
        // A NullPointerException counts as "not yet": the state getter's !! and views that are not
        // attached yet throw it while a screen is still loading.
        while (!(try { condition() } catch (e: NullPointerException) { false })) {
            if (System.currentTimeMillis() >= end) error("timed out")
            // Each round advances the main looper clock by 50 ms, then sleeps 10 ms of real time,
            // so that both posted delays and work on other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * Waits for the new-session button's inner button to exist before clicking it. The activity
     * returned by follow() is cast to ControllerActivity, so the test fails if any other activity
     * opened.
     */
    private fun newSession(): ControllerActivity {
        val pager = harness.signInByEmail()
        settle { pager.findViewById<LoadingButton>(R.id.newSession)?.button != null }
        pager.findViewById<LoadingButton>(R.id.newSession).button!!.performClick()
        return harness.follow() as ControllerActivity
    }

    /**
     * The bottom entry of the router's backstack, which must be the CreateSessionController;
     * otherwise the cast throws.
     */
    private val ControllerActivity.screen get() = router.backstack.first().controller() as CreateSessionController

    private val ControllerActivity.state get() = screen.viewModel.viewStateLiveData.value!!

    /**
     * Flattens a view tree depth first, the root before its children, so filters over the result
     * see every descendant.
     */
    private fun Activity.views(root: View = window.decorView): List<View> =
            listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Each character is one tap on the only NumberPad that is shown, and '\n' maps to the pad's
     * enter label. single throws if it finds no pad, two pads or no matching key, so a bad key
     * string fails loudly.
     */
    private fun Activity.type(keys: String) = keys.forEach { key ->
        val pad = views().filterIsInstance<NumberPad>().single { it.isShown }
        (pad as View).let { views(it) }.filterIsInstance<Button>()
                .single { it.text == (if (key == '\n') getString(R.string.number_pad_enter) else key.toString()) }.performClick()
    }

    /** Taps the card of a picker ([id]) showing [text]. */
    private fun Activity.pick(id: Int, text: String) {
        // Waits until the label exists inside the picker, since the picker's list fills after the
        // screen opens.
        settle { views(findViewById(id)).any { it is android.widget.TextView && it.text.toString() == text } }
        val list = views(findViewById(id)).filterIsInstance<RecyclerView>().single()
        // Climbs from the matching label to the ancestor whose parent is the RecyclerView, which
        // is the item's own view, and clicks that view.
        views(list).first { it is android.widget.TextView && it.text.toString() == text }
                .let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.parent == list } }.performClick()
    }

    private fun ControllerActivity.park() {
        // The park button is enabled only once the selection is complete. After the click, the
        // payment step counts as reached when any child router holds a ConfirmPaymentFragment.
        settle { findViewById<LoadingButton>(R.id.parkButton)?.button?.isEnabled == true }
        findViewById<LoadingButton>(R.id.parkButton).button!!.performClick()
        settle { screen.childRouters.any { r -> r.backstack.any { it.controller() is ConfirmPaymentFragment } } }
    }

    /** Zone 101 by number: two zones share it, the choice dialog lists both and the first is taken. */
    private fun ControllerActivity.mainStreet() {
        settle { views().any { it is NumberPad && it.isShown } }
        type("101\n")
        // After enter, the two zones numbered 101 open a choice dialog. The first item is selected
        // and confirmed, and the flow then ends on the space picker.
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.findViewById<ListView>(R.id.zoneMultliZoneListView)!!
        assertEquals(2, list.adapter.count)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        dialog.findViewById<Button>(R.id.buttonConfirm)!!.performClick()
        settle { state.screen == ZoneSelectViewModel.Screen.ENTER_SPACE && findViewById<View>(R.id.spacePicker) != null }
    }

    /** Zone 202 by number, then its vehicle step. */
    private fun ControllerActivity.civicCenter() {
        settle { views().any { it is NumberPad && it.isShown } }
        type("202\n")
        settle { state.screen == ZoneSelectViewModel.Screen.ENTER_VEHICLE && findViewById<View>(R.id.vehiclePicker) != null }
    }

    @Test
    fun spaceZoneByNumberWithSeveralLocations() {
        val activity = newSession()
        activity.mainStreet()
        // Types space "7" on the space pad; the quote asserts its id as 10007.
        activity.type("7\n")
        settle { activity.state.screen == ZoneSelectViewModel.Screen.ENTER_RATE && activity.findViewById<View>(R.id.shortcutPicker) != null }
        activity.pick(R.id.shortcutPicker, "1 hour")
        activity.park()

        // Quote minutes come from epoch seconds: one hour is 3600 seconds, and 3600 / 60 gives the
        // 60 asserted.
        val quote = activity.state.quote!!
        assertEquals(1L, quote.zoneId)
        assertEquals(10007L, quote.spaceId)
        assertEquals(60L, (quote.endTime.toEpochSecond() - quote.startTime.toEpochSecond()) / 60)
    }

    @Test
    fun vehicleZoneByNumber() {
        val activity = newSession()
        activity.civicCenter()
        // the zone's information, and back
        settle { activity.findViewById<View>(R.id.infoButton)?.isShown == true }
        activity.findViewById<View>(R.id.infoButton).performClick()
        settle { harness.texts(activity).contains("Park anywhere in the lot.") }
        // handleBack pops the info screen and returns to the vehicle step.
        activity.router.handleBack()

        activity.pick(R.id.vehiclePicker, "ABC123")
        settle { activity.views().any { it is RatePickerView && it.isShown } }
        val picker = activity.views().filterIsInstance<RatePickerView>().single()
        val longer = activity.views(picker).filterIsInstance<Button>().single { it.contentDescription == "Longer" }
        // The first duration is 30 minutes, as continueRightAwayAndAnExpiredQuote asserts. Two
        // taps on Longer reach 1 hr 30 min, which both the duration label and the price on the
        // park button reflect.
        repeat(2) { longer.performClick() }
        assertEquals("For 1 hr 30 min", activity.findViewById<TextView>(R.id.durationTextFor).text)
        assertEquals("Continue: $3.00", activity.findViewById<LoadingButton>(R.id.parkButton).button!!.text)
        // the longest duration, then one step more
        activity.pick(R.id.shortcutPicker, "All day")
        longer.performClick()
        settle { harness.texts(activity).contains(activity.getString(R.string.max_duration_reached)) }
        activity.park()

        val quote = activity.state.quote!!
        assertEquals(2L, quote.zoneId)
        assertEquals(1L, quote.vehicleId)
        assertEquals(480L, (quote.endTime.toEpochSecond() - quote.startTime.toEpochSecond()) / 60)
    }

    /** Scrolled to its end, the space list loads the next page, until all of zone 101's 45 spaces are shown. */
    @Test
    fun spaceListGrowsPageByPage() {
        val activity = newSession()
        activity.mainStreet()
        val list = activity.views(activity.findViewById(R.id.spacePicker)).filterIsInstance<RecyclerView>().single()
        // Each scroll to the last item asks for the next page: the first scroll waits for 40 items
        // and the second for 45, which is all of zone 101's spaces.
        listOf(40, 45).forEach { count ->
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            settle { list.adapter!!.itemCount == count }
        }
        // Position 44 is the last of 45 items; at the end of the list the all-shown message
        // appears.
        list.scrollToPosition(44)
        settle { harness.texts(activity).contains(activity.getString(R.string.all_spaces_shown)) }
    }

    /** Continue as soon as the rate shows quotes its first duration; an expired quote closes the checkout, leaving create session usable. */
    @Test
    fun continueRightAwayAndAnExpiredQuote() {
        val activity = newSession()
        activity.civicCenter()
        activity.pick(R.id.vehiclePicker, "ABC123")
        activity.park()
        val quote = activity.state.quote!!
        // Park is tapped without touching the duration, so the quote holds the rate's first
        // duration of 30 minutes.
        assertEquals(30L, (quote.endTime.toEpochSecond() - quote.startTime.toEpochSecond()) / 60)

        // Sets the next payment to fail as expired, then waits for the saved card and an enabled
        // confirm button before paying.
        harness.expireNextPayment()
        settle { harness.texts(activity).any { "* 4242" in it } && activity.findViewById<LoadingButton>(R.id.confirmButton)?.button?.isEnabled == true }
        activity.findViewById<LoadingButton>(R.id.confirmButton).button!!.performClick()
        settle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Accepting the expiry dialog must close the checkout, so the confirm button leaves the
        // view tree, and must leave park working again.
        settle { activity.findViewById<View>(R.id.confirmButton) == null }
        activity.park()
    }

    /** A vehicle added from the vehicle step is offered there on the way back. */
    @Test
    fun vehicleAddedFromTheVehicleStepIsOffered() {
        val activity = newSession()
        activity.civicCenter()
        activity.pick(R.id.vehiclePicker, activity.getString(R.string.add_vehicle))
        // The add-vehicle form opens with its state field prefilled as "Illinois".
        settle { activity.findViewById<TextView>(R.id.editStateProvinceTextView).text == "Illinois" }
        activity.findViewById<EditText>(R.id.editLicensePlateEditText).setText("NEW 1")
        activity.findViewById<View>(R.id.editSaveVehicleButton).performClick()
        // The plate typed as "NEW 1" is offered back in the picker as "NEW1".
        activity.pick(R.id.vehiclePicker, "NEW1")
    }

    /** With the permission and no location known yet, the location updates asked for end with the screen. */
    @Test
    fun locationUpdatesEndWithTheScreen() {
        shadowOf(harness.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Counts the GPS update listeners on Robolectric's shadow LocationManager. The count is
        // read before and after, so listeners that were already there don't matter.
        val gps = { shadowOf(harness.app.getSystemService(LocationManager::class.java)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size }
        val pager = harness.signInByEmail()
        settle { pager.findViewById<LoadingButton>(R.id.newSession)?.button != null }
        val before = gps()
        pager.findViewById<LoadingButton>(R.id.newSession).button!!.performClick()
        val activity = harness.follow() as ControllerActivity
        // Opening the screen adds exactly one GPS listener; after back and destruction, the count
        // must return to its starting value.
        settle { gps() == before + 1 }
        activity.onBackPressed()
        harness.waitUntil { activity.isDestroyed }
        assertEquals(before, gps())
    }

    @Test
    fun nearbyZone() {
        val app = harness.app
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = app.getSystemService(LocationManager::class.java)
        // A GPS fix stamped with the current time is fed to the shadow before the screen opens.
        // Picking "202 Civic Center Lot" from the nearby list then skips number entry and lands on
        // the vehicle step.
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.799; longitude = -89.648; time = System.currentTimeMillis()
        })
        val activity = newSession()
        activity.pick(R.id.zonePicker, "202 Civic Center Lot")
        settle { activity.state.screen == ZoneSelectViewModel.Screen.ENTER_VEHICLE }
        assertEquals("202", activity.state.selectedZone?.number)
        assertTrue(activity.state.nearbyZones!!.first().number == "202")
    }
}
