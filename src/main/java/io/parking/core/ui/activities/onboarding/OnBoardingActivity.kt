/*
 * Hosts the sign-in pages in a ViewPager and keeps the method and identifier they share. Pages
 * call the show methods to move between each other. showCode records where the code went before it
 * switches, so the code page can read loginMethod and loginId.
 */
package io.parking.core.ui.activities.onboarding

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.auth.AuthService
import io.parking.core.ui.base.BaseActivity
import io.parking.core.ui.scenes.pager.PagerActivity

/**
 * Sign-in: the email and phone pages ask for a code, the code page exchanges it for a session, then
 * the main screen opens. Started by the splash screen, and on sign-out.
 */
class OnBoardingActivity : BaseActivity() {

    lateinit var viewModelFactory: ViewModelProvider.Factory
    lateinit var pagerAdapter: OnBoardingPagerAdapter

    /** The method and identifier the code was sent to. */
    var loginMethod = AuthService.Method.EMAIL
        private set
    var loginId = ""
        private set

    override fun screenName() = "onboarding"

    /**
     * The pager is looked up on each access, so it is valid only after setContentView.
     */
    private val pager: ViewPager get() = findViewById(R.id.onboardingPager)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        pager.adapter = pagerAdapter
        intent?.extras?.let {
            // Extras can open the code page directly; a missing authMethod falls back to PHONE and
            // a missing loginId to an empty string.
            if (it.getBoolean("skipToPin")) {
                showCode(AuthService.Method.valueOf(it.getString("authMethod") ?: "PHONE"), it.getString("loginId") ?: "")
            }
        }
    }

    fun showEmail() { pager.currentItem = OnBoardingPagerAdapter.EMAIL }

    fun showPhone() { pager.currentItem = OnBoardingPagerAdapter.PHONE }

    fun showCode(method: AuthService.Method, id: String) {
        loginMethod = method
        loginId = id
        pager.currentItem = OnBoardingPagerAdapter.CODE
    }

    fun signedIn() {
        startActivity(Intent(this, PagerActivity::class.java))
        // The activity finishes so that Back from the main screen does not return here.
        finish()
    }
}
