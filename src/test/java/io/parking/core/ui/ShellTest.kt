/*
 * End-to-end tests of the app's start paths through AppHarness: launch, email and phone sign-in,
 * wrong input, a forced update, legacy credentials and sessions the server refuses. A Timber tree
 * planted at construction records every log message, so tests can check that the identifiers used
 * to sign in are never logged. tearDown uproots the tree, clears the remote config values a test
 * set and closes the harness, so no state carries into the next test.
 */
package io.parking.core.ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.room.Room
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.passportparking.mobile.buffaloroam.R
import com.helpshift.Core
import io.parking.core.AppHarness
import io.parking.core.ParkingHelper
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.db.ParkingDb
import io.parking.core.secure.EncryptedPrefs
import io.parking.core.ui.activities.SplashActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import okhttp3.mockwebserver.MockResponse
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
import timber.log.Timber
import java.util.concurrent.CopyOnWriteArrayList

/** Start, sign-in and the end of a session, from the launcher activity. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val harness = AppHarness()
    /** What the app logs, its crash breadcrumbs included: no address or number the user signs in with. */
    private val logged = CopyOnWriteArrayList<String>()
    private val logTree = object : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { logged += message }
    }.also { Timber.plant(it) }

    @After
    fun tearDown() {
        Timber.uproot(logTree)
        // Resetting to an empty map drops min_version and any other remote value a test set.
        FirebaseRemoteConfig.setRemoteValues(emptyMap())
        harness.close()
    }

    @Test
    fun emailSignInEndsOnTheMainScreenWithTheTermsRefreshed() {
        assertTrue(harness.signInByEmail() is PagerActivity)
        // Opens the app's own database file by name to read what sign-in stored. Terms appearing
        // there shows they were fetched after sign-in.
        val db = Room.databaseBuilder(harness.app, ParkingDb::class.java, "parking.db").allowMainThreadQueries().build()
        harness.waitUntil { db.termsAndConditionsDao().getAllTerms(0).isNotEmpty() }
        // The non-empty check keeps none() from passing trivially on an empty log.
        assertTrue(logged.isNotEmpty() && logged.none { "driver@example.com" in it })
    }

    @Test
    fun phoneSignInEndsOnTheMainScreen() {
        val onboarding = harness.start() as OnBoardingActivity
        harness.click(onboarding, R.id.usePhone)
        onboarding.findViewById<EditText>(R.id.phoneInput).setText("2175550123")
        harness.click(onboarding, R.id.phoneContinue)
        // The ten-digit input is looked up with a +1 prefix, the key under which the server keeps
        // the issued code.
        harness.waitUntil { harness.server.lastCode("+12175550123") != null }
        harness.enterCode(onboarding, harness.server.lastCode("+12175550123")!!)
        assertTrue(harness.follow() is PagerActivity)
        assertTrue(logged.isNotEmpty() && logged.none { "2175550123" in it })
    }

    @Test
    fun aWrongCodeOrAddressShowsItsErrorAndStays() {
        val onboarding = harness.start() as OnBoardingActivity
        val error = { onboarding.findViewById<TextView>(R.id.loginError).text.toString() }
        onboarding.findViewById<EditText>(R.id.emailInput).setText("not an address")
        harness.click(onboarding, R.id.emailContinue)
        // An invalid address is caught before any code is sent, and the email error is shown.
        harness.waitUntil { error() == onboarding.getString(R.string.login_error_email) }

        onboarding.findViewById<EditText>(R.id.emailInput).setText("driver@example.com")
        harness.click(onboarding, R.id.emailContinue)
        harness.enterCode(onboarding, "000000")
        // A wrong code shows the code error, and onboarding stays open.
        harness.waitUntil { onboarding.getString(R.string.login_error_code) in harness.texts(onboarding) }
        assertFalse(onboarding.isFinishing)
    }

    @Test
    fun aMinimumVersionAboveTheAppAsksForTheUpdate() {
        // A min_version above the installed version makes the splash screen show the update
        // dialog.
        FirebaseRemoteConfig.setRemoteValues(mapOf("min_version" to "99.0.0"))
        val splash = harness.launch(SplashActivity::class.java)
        harness.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val store = shadowOf(harness.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The positive button starts a view intent whose data contains the app's package name.
        assertTrue(store.dataString!!.contains(splash.packageName))
        // back from the store, the update is still asked for
        assertTrue(dialog.isShowing)
    }

    @Test
    fun legacyCredentialsSignInAtStart() {
        // Values written to the old encrypted preferences file are enough for the app to open the
        // main screen without onboarding.
        EncryptedPrefs(harness.app, "secure_preferences", harness.app.packageName, true).apply {
            putValue("PIN", "1234")
            putValue("VERIFICATION_KEY", "legacy-key-1")
        }
        assertTrue(harness.start() is PagerActivity)
    }

    /** Support knows the signed-in user from the start, until the server refuses the session. */
    @Test
    fun aSignedInUserStartsOnTheMainScreenUntilTheServerRefusesTheSession() {
        harness.signInByEmail()
        // Only the support library is logged out, so the app must restore the support user by
        // itself when it starts.
        Core.logout() // as after the app was closed
        assertTrue(harness.start() is PagerActivity)
        harness.waitUntil { Core.user != null }
        assertEquals("driver@example.com", Core.user!!.email)

        // A token the server does not know: the next answer is a 401, and the app returns to onboarding.
        TokenClient(harness.app.getSharedPreferences("parking", Context.MODE_PRIVATE)).token = "expired"
        harness.launch(PagerActivity::class.java)
        assertTrue(harness.follow() is OnBoardingActivity)
        // Returning to onboarding also clears the support user.
        assertNull(Core.user)
    }

    /** Back on the main screen after two other screens, one 401 opens one sign-in screen. */
    @Test
    fun aRefusedSessionAfterReturningToTheMainScreenOpensSignInOnce() {
        harness.signInByEmail().finish() // as when the app is closed
        ParkingHelper(harness.app).apply { park(60) }.close()
        val main = harness.start()
        // Each round opens the session card and goes back, leaving the main screen resumed with
        // two closed screens behind it.
        repeat(2) {
            harness.waitUntil { main.findViewById<View>(R.id.activeSessionCard) != null }
            main.findViewById<View>(R.id.activeSessionCard).performClick()
            harness.follow().onBackPressed()
            harness.waitUntil { (main as PagerActivity).lifecycle.currentState == Lifecycle.State.RESUMED }
        }
        // Only the next rate request answers 401; everything else is served normally.
        harness.nextAnswer = Regex("GET .*/rate") to MockResponse().setResponseCode(401)
        main.findViewById<View>(R.id.addTimeButton).performClick() // asks the server for the session's rate
        assertTrue(harness.follow() is OnBoardingActivity)
        harness.waitUntil { main.isFinishing }
        // follow consumed the onboarding launch, and nothing else was started, so the single 401
        // opened exactly one sign-in screen.
        assertNull(shadowOf(harness.app).nextStartedActivity)
    }
}
