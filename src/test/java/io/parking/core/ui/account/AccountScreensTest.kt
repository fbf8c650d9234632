/*
 * End-to-end tests of the account page. Each test signs in through AppHarness, then opens rows,
 * types into fields and taps texts the way a user would. Results are checked on screen and on the
 * server, queried through fresh ApiClient services that reuse the token the app saved in the
 * "parking" preferences. tap waits for a visible text and clicks it, openRow selects the account
 * page and returns the activity a row opens, and top names the Conductor controller on show. Some
 * tests queue a delayed or failing answer through harness.nextAnswer.
 */
package io.parking.core.ui.account

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat
import androidx.room.Room
import com.bluelinelabs.conductor.Controller
import com.helpshift.Core
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.AppHarness
import io.parking.core.ParkingHelper
import io.parking.core.appconfig.AppSettingsRepository
import io.parking.core.appconfig.RemoteAppSettingsProvider
import io.parking.core.data.AppExecutors
import io.parking.core.data.SchedulerPool
import io.parking.core.data.api.ApiClient
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.await
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.rate.Rate
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.rate.RateService
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleService
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.review.AppReviewDialog
import io.parking.core.ui.review.AppReviewPreferences
import io.parking.core.ui.review.AppReviewReady
import io.parking.core.ui.review.AppReviewState
import io.parking.core.ui.review.AppReviewViewModel
import io.parking.core.ui.review.DoNotReview
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.utils.AppPreferences
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.threeten.bp.OffsetDateTime
import java.util.concurrent.TimeUnit

/** The account page's jobs, run from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val harness = AppHarness()
    private val app = harness.app
    /**
     * The app's own preferences file, so TokenClient and AppPreferences built on it see what the
     * app stored.
     */
    private val prefs = app.getSharedPreferences("parking", Context.MODE_PRIVATE)

    @After
    fun tearDown() = harness.close()

    // --- helpers

    private fun service() = ApiClient(app, TokenClient(prefs), AuthorizationEventProvider())

    /**
     * Waits for the first response of any kind. An error response casts to null, which the !! in
     * serverUser and serverVehicles turns into a failure.
     */
    private fun <T> call(request: () -> androidx.lifecycle.LiveData<io.parking.core.data.api.ApiResponse<T>>): T? =
        (request().await { it != null } as? io.parking.core.data.api.ApiSuccessResponse<T>)?.body

    private fun serverUser() = call { service().create(UserService::class.java).getUser() }!!

    private fun serverVehicles() = call { service().create(VehicleService::class.java).getAll() }!!

    /**
     * Lists the view and all its descendants depth-first, the root first.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    /** Taps the shown view whose text is [text] (or its nearest clickable parent). */
    private fun tap(activity: Activity, text: String) {
        var target: View? = null
        harness.waitUntil {
            // Only shown TextViews with exactly this text count, and the wait covers screens that
            // are still loading.
            target = views(activity.window.decorView).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }
            target != null
        }
        var view = target!!
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        // Idling runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tap(activity: Activity, @StringRes text: Int) = tap(activity, app.getString(text))

    /**
     * The controller on top is the last backstack entry.
     */
    private fun top(activity: ControllerActivity): Controller = activity.router.backstack.last().controller()

    /** Signs in, opens the account page's [row] and returns the screen it opened. */
    private fun openRow(@StringRes row: Int, pager: PagerActivity = harness.signInByEmail() as PagerActivity): ControllerActivity {
        pager.selectPage(PagerActivity.Page.ACCOUNT)
        tap(pager, row)
        return harness.follow() as ControllerActivity
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    // --- jobs

    @Test
    fun everyAccountRowOpensItsScreen() {
        val pager = harness.signInByEmail() as PagerActivity
        // Maps each account row to the simple class name of the controller its screen must show.
        // Each opened activity is finished before the next row is tapped.
        mapOf(R.string.account_payments to "PaymentsController", R.string.account_vehicles to "QuickController",
            R.string.account_parking_history to "AboutController", R.string.account_settings to "AccountSettingsTarget",
            R.string.account_support to "NewSessionController", R.string.account_resources to "KioskController"
        ).forEach { (row, screen) ->
            val activity = openRow(row, pager)
            // Waits until the router holds exactly one controller before reading it.
            harness.waitUntil { activity.router.backstackSize == 1 }
            assertEquals(screen, top(activity).javaClass.simpleName)
            activity.finish()
        }
    }

    @Test
    fun resourcesListTheRemoteLinksAndSupportTakesAMessage() {
        val pager = harness.signInByEmail() as PagerActivity
        val resources = openRow(R.string.account_resources, pager)
        tap(resources, "Parking rules")
        // Tapping a listed resource starts a view intent carrying that link.
        assertEquals("https://example.com/rules", shadowOf(app).nextStartedActivity.dataString)

        val support = openRow(R.string.account_support, pager)
        tap(support, R.string.contact_us)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The message goes into the dialog's first EditText.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("Where do I park?")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The support library recorded the message as a pair of the server's user id and the text.
        assertEquals(serverUser().id.toString() to "Where do I park?", com.helpshift.support.Support.messages.last())
    }

    @Test
    fun profileUpdateIsSavedAndServerErrorsAreShown() {
        val settings = openRow(R.string.account_settings)
        // The fields fill once the user has loaded, and the email field is not editable.
        harness.waitUntil { settings.findViewById<EditText>(R.id.firstNameEditText).text.toString() == "Dana" }
        assertEquals(false, settings.findViewById<EditText>(R.id.emailEditText).isEnabled)
        type(settings, R.id.firstNameEditText, "Dane")
        type(settings, R.id.phoneEditText, "+12175550999")
        tap(settings, R.string.save)
        harness.waitUntil { harness.texts(settings).contains(app.getString(R.string.profile_updated)) }
        assertEquals("Dane" to "+12175550999", serverUser().let { it.firstName to it.phone })
        tap(settings, R.string.profile_updated) // banners show one at a time: tapping hides this one

        // A three-digit phone number is refused: the error banner appears and the server keeps the
        // earlier number.
        type(settings, R.id.phoneEditText, "555")
        tap(settings, R.string.save)
        harness.waitUntil { harness.texts(settings).contains(app.getString(R.string.error_invalid_input)) }
        assertEquals("+12175550999", serverUser().phone)
    }

    @Test
    fun signOutReturnsToOnboarding() {
        val settings = openRow(R.string.account_settings)
        // After sign-in, the support user's identifier is the server's user id.
        assertEquals(serverUser().id.toString(), Core.user?.identifier)
        tap(settings, R.string.sign_out)
        assertTrue(harness.follow() is OnBoardingActivity)
        // Signing out removes the stored token and the support user.
        assertEquals(null, TokenClient(prefs).token)
        assertEquals(null, Core.user)
    }

    @Test
    fun vehicleIsAddedEditedAndDeleted() {
        val vehicles = openRow(R.string.account_vehicles)
        // Tapping an existing plate opens its edit screen, and Back returns to the list.
        tap(vehicles, "ABC123")
        harness.waitUntil { top(vehicles).javaClass.simpleName == "EditVehicleController" }
        vehicles.onBackPressed()
        // Add vehicle's countries arrive only after the country is picked
        val countries = java.net.URL(harness.url + "v1/parking/jurisdictions").readText()
        // The queued answer replays that body with headers delayed by 3 s, so the picker opens
        // before its countries arrive.
        harness.nextAnswer = Regex("GET /v1/parking/jurisdictions") to MockResponse().setBody(countries).setHeadersDelay(3, TimeUnit.SECONDS)
        tap(vehicles, R.string.add_vehicle)
        tap(vehicles, R.string.state_province)
        tap(vehicles, "United States")
        tap(vehicles, "New York")
        harness.waitUntil { vehicles.findViewById<TextView>(R.id.editStateProvinceTextView)?.text == "New York" }
        tap(vehicles, R.string.save) // without a plate the server refuses it
        // Tapping the error banner hides it, so the later save's result can be found.
        tap(vehicles, R.string.error_invalid_input)
        // The plate is typed with a space, and both the list and the server show it as XYZ789.
        type(vehicles, R.id.editLicensePlateEditText, "XYZ 789")
        tap(vehicles, R.string.save)
        tap(vehicles, "XYZ789")
        val added = serverVehicles().single { it.licensePlateNumber == "XYZ789" }
        // The jurisdiction is compared by name, country and code together.
        assertEquals(Vehicle.Jurisdiction("New York", "US", "US-NY"), added.jurisdiction)
        // the edit screen fills its fields once the vehicle has loaded
        harness.waitUntil { vehicles.findViewById<EditText>(R.id.editLicensePlateEditText)?.text.toString() == "XYZ789" }

        type(vehicles, R.id.editNicknameEditText, "Van")
        tap(vehicles, R.string.save)
        // The nickname is confirmed on the server, and then the edit screen must close before the
        // row is tapped again.
        harness.waitUntil { serverVehicles().single { it.id == added.id }.nickname == "Van" }
        harness.waitUntil { vehicles.findViewById<View>(R.id.editLicensePlateEditText) == null }
        tap(vehicles, "XYZ789")
        tap(vehicles, R.string.delete_vehicle)
        // Deletion is confirmed only once the server's list no longer has the vehicle.
        harness.waitUntil { serverVehicles().none { it.id == added.id } }
    }

    @Test
    fun historyListsPastSessionsAndOpensTheirDetail() {
        val pager = harness.signInByEmail() as PagerActivity
        val executors = AppExecutors()
        // This database is separate from the app's and only the server is shared, so the session
        // must reach the app's history through the server.
        val db = Room.inMemoryDatabaseBuilder(app, ParkingDb::class.java).allowMainThreadQueries().build()
        // The 60-minute quote on card 1 is built from the zone's rate, and the session is started
        // and then stopped, so it is a past session.
        val rate = RateRepository(service().create(RateService::class.java), executors).getRateForZone(1, Rate.Type.SPACE, 10007)
            .await { it?.data != null }!!.data!!
        val quote = QuoteRepository(executors, service().create(QuoteService::class.java))
            .requestQuote(rate.createdAt, 60, 1, null, 10007).await { it?.data != null }!!.data!!
        val sessions = SessionRepository(executors, db.sessionDao(), service().create(SessionService::class.java))
        val session = sessions.startSession(quote.id, SessionRepository.PaymentData(SessionRepository.SessionPaymentType.CARD, 1, "VISA", null, null),
            39.8, -89.6).await { it?.data != null }!!.data!!
        sessions.stopParking(session.id).await { it?.data != null }
        // More than a second passes between the stop and opening the history.
        Thread.sleep(1100)

        val history = openRow(R.string.account_parking_history, pager)
        // The list is ready once a row's zone number exists, and tapping its container opens the
        // detail.
        harness.waitUntil { history.findViewById<TextView>(R.id.zoneNumber) != null }
        history.findViewById<View>(R.id.rowContainer).performClick()
        harness.waitUntil { top(history).javaClass.simpleName == "HistoryDetailController" }
    }

    @Test
    fun backFromAHistoryDetailShowsTheRowsAgain() {
        val pager = harness.signInByEmail() as PagerActivity
        // ParkingHelper parks and stops one session, and is then closed.
        ParkingHelper(app).run { sessions.stopParking(park().id).await { it?.data != null }; close() }
        Thread.sleep(1100)
        val history = openRow(R.string.account_parking_history, pager)
        // The list controller is kept so that openDetail can wait for its view to be removed when
        // the detail covers it.
        val list = top(history)
        fun openDetail() {
            harness.waitUntil { history.findViewById<TextView>(R.id.zoneNumber) != null }
            history.findViewById<View>(R.id.rowContainer).performClick()
            harness.waitUntil { list.view == null }
        }
        openDetail()
        // the list's refresh after Back is answered, with an error, only once the detail is open again
        harness.nextAnswer = Regex("GET /v1/parking/sessions") to MockResponse().setResponseCode(500).setHeadersDelay(1, TimeUnit.SECONDS)
        history.onBackPressed()
        openDetail()
        // The delayed error arrives while the detail is shown, and nextAnswer becomes null once it
        // has been used.
        Thread.sleep(1500)
        harness.waitUntil { harness.nextAnswer == null }
        history.onBackPressed()
        // After Back the list must show its rows again despite the failed refresh.
        harness.waitUntil { history.findViewById<TextView>(R.id.zoneNumber) != null }
    }

    @Test
    fun languageChoiceIsStoredAndAppliedByBaseActivity() {
        val settings = openRow(R.string.account_settings)
        tap(settings, R.string.settings)
        tap(settings, R.string.language)
        // Turned like a device, the screen keeps its place: the first screen is not opened over it.
        val turned = harness.recreate(settings) as ControllerActivity
        // After recreation the backstack still holds exactly these two controllers, in this order.
        assertEquals(listOf("SettingsFragment", "HelpController"), turned.router.backstack.map { it.controller().javaClass.simpleName })
        tap(turned, "Français")
        // The choice is stored in AppPreferences as the language code "fr".
        assertEquals("fr", AppPreferences(prefs).selectedLanguage)
        val next = openRow(R.string.account_settings, harness.launch(PagerActivity::class.java))
        // A new main screen opening account settings runs with the French locale.
        assertEquals("fr", next.resources.configuration.locales[0].language)
    }

    @Test
    fun smsPreferencesAreSavedToTheUsersSettings() {
        val activity = openRow(R.string.account_settings)
        // Opens the detail for session id 1 through the settings activity's navigation handler,
        // which shows the SMS switches.
        activity.mainNavigationEventHandler.openSessionDetail(activity.router, 1)
        // Waits both for the switches and for the server's user to have receipt preferences.
        harness.waitUntil { activity.findViewById<SwitchCompat>(R.id.smsRemindersSwitch) != null && serverUser().userSettings.smsReceiptPrefs != null }
        harness.waitUntil { activity.findViewById<SwitchCompat>(R.id.smsReceiptsSwitch).isChecked }
        activity.findViewById<SwitchCompat>(R.id.smsRemindersSwitch).isChecked = true
        harness.click(activity, R.id.smsSaveButton) // account settings' own Save stays drawn beneath
        // The saved reminder setting shows on the server as the value "true".
        harness.waitUntil { serverUser().userSettings.smsReminderPrefs?.value == "true" }
    }

    @Test
    fun reviewIsAskedAtTheFifthSessionOnceIn48HoursAndTheAnswerKept() {
        val controller = openRow(R.string.account_settings)
        val reviewPrefs = AppReviewPreferences(prefs)
        val executors = AppExecutors()
        // The view model's repositories use their own in-memory database, holding a fresh user row
        // with id 1.
        val db = Room.inMemoryDatabaseBuilder(app, ParkingDb::class.java).allowMainThreadQueries().build()
        db.userDao().insert(User().apply { id = 1; updated = System.currentTimeMillis() })
        val rules = AppReviewViewModel(reviewPrefs,
            SessionRepository(executors, db.sessionDao(), service().create(SessionService::class.java)),
            UserRepository(executors, db.userDao(), db.sessionDao(), service().create(UserService::class.java)),
            AppSettingsRepository(SchedulerPool(), RemoteAppSettingsProvider(FirebaseRemoteConfig.getInstance())))
        val states = mutableListOf<AppReviewState>()
        rules.state.observeForever { states += it }
        // Returns the last state emitted during requestReview, or null if none came.
        fun ask(): AppReviewState? {
            states.clear()
            rules.requestReview()
            return states.lastOrNull()
        }
        // The rules answer once the user and the remote settings have loaded: the fifth session is asked.
        harness.waitUntil { reviewPrefs.sessionCount = 4; ask() == AppReviewReady(1) }
        reviewPrefs.sessionCount = 4
        // Asked just now, so within 48 hours the same fifth session is refused.
        assertTrue(ask() is DoNotReview)
        reviewPrefs.sessionCount = 3
        // With the last ask 49 hours ago and the count at 3, the next request is the fourth and is
        // refused. The one after it is the fifth and is ready.
        reviewPrefs.lastInstantAsked = OffsetDateTime.now().minusHours(49).toEpochSecond()
        assertTrue(ask() is DoNotReview)
        assertEquals(AppReviewReady(1), ask())

        controller.mainNavigationEventHandler.openAppReview(controller.router, 1)
        harness.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The neutral answer closes the dialog and records a set under appreview_versions1, which
        // the test expects to hold "57".
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        harness.waitUntil { top(controller) !is AppReviewDialog }
        assertEquals(setOf("57"), prefs.getStringSet("appreview_versions1", null))
    }
}
