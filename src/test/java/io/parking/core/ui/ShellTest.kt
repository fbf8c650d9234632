package io.parking.core.ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.room.Room
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.AppHarness
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.db.ParkingDb
import io.parking.core.secure.EncryptedPrefs
import io.parking.core.ui.activities.SplashActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Start, sign-in and the end of a session, from the launcher activity. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val harness = AppHarness()

    @After
    fun tearDown() {
        FirebaseRemoteConfig.setRemoteValues(emptyMap())
        harness.close()
    }

    @Test
    fun emailSignInEndsOnTheMainScreenWithTheTermsRefreshed() {
        assertTrue(harness.signInByEmail() is PagerActivity)
        val db = Room.databaseBuilder(harness.app, ParkingDb::class.java, "parking.db").allowMainThreadQueries().build()
        harness.waitUntil { db.termsAndConditionsDao().getAllTerms(0).isNotEmpty() }
    }

    @Test
    fun phoneSignInEndsOnTheMainScreen() {
        val onboarding = harness.start() as OnBoardingActivity
        harness.click(onboarding, R.id.usePhone)
        onboarding.findViewById<EditText>(R.id.phoneInput).setText("2175550123")
        harness.click(onboarding, R.id.phoneContinue)
        harness.waitUntil { harness.server.lastCode("+12175550123") != null }
        harness.enterCode(onboarding, harness.server.lastCode("+12175550123")!!)
        assertTrue(harness.follow() is PagerActivity)
    }

    @Test
    fun aWrongCodeOrAddressShowsItsErrorAndStays() {
        val onboarding = harness.start() as OnBoardingActivity
        val error = { onboarding.findViewById<TextView>(R.id.loginError).text.toString() }
        onboarding.findViewById<EditText>(R.id.emailInput).setText("not an address")
        harness.click(onboarding, R.id.emailContinue)
        harness.waitUntil { error() == onboarding.getString(R.string.login_error_email) }

        onboarding.findViewById<EditText>(R.id.emailInput).setText("driver@example.com")
        harness.click(onboarding, R.id.emailContinue)
        harness.enterCode(onboarding, "000000")
        harness.waitUntil { onboarding.getString(R.string.login_error_code) in harness.texts(onboarding) }
        assertFalse(onboarding.isFinishing)
    }

    @Test
    fun aMinimumVersionAboveTheAppAsksForTheUpdate() {
        FirebaseRemoteConfig.setRemoteValues(mapOf("min_version" to "99.0.0"))
        val splash = harness.launch(SplashActivity::class.java)
        harness.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val store = shadowOf(harness.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.contains(splash.packageName))
    }

    @Test
    fun legacyCredentialsSignInAtStart() {
        EncryptedPrefs(harness.app, "secure_preferences", harness.app.packageName, true).apply {
            putValue("PIN", "1234")
            putValue("VERIFICATION_KEY", "legacy-key-1")
        }
        assertTrue(harness.start() is PagerActivity)
    }

    @Test
    fun aSignedInUserStartsOnTheMainScreenUntilTheServerRefusesTheSession() {
        harness.signInByEmail()
        assertTrue(harness.start() is PagerActivity)

        // A token the server does not know: the next answer is a 401, and the app returns to onboarding.
        TokenClient(harness.app.getSharedPreferences("parking", Context.MODE_PRIVATE)).token = "expired"
        harness.launch(PagerActivity::class.java)
        assertTrue(harness.follow() is OnBoardingActivity)
    }
}
