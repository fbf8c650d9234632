/*
 * Builds the sign-in pages for a view pager by position: email at 0, phone at 1, and every other
 * position, here the code page at 2, falls to ScreenFragment.
 */
package io.parking.core.ui.activities.onboarding

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import io.parking.core.ui.auth.login.email.EmailLoginFragment
import io.parking.core.ui.auth.login.email.PhoneLoginFragment
import io.parking.core.ui.fragment.ScreenFragment

/** The sign-in pages: email, phone, then the code. */
class OnBoardingPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment = when (position) {
        EMAIL -> EmailLoginFragment()
        PHONE -> PhoneLoginFragment()
        else -> ScreenFragment()
    }

    /**
     * Must equal the number of positions in the companion, since getItem sends every unmatched
     * position to ScreenFragment.
     */
    override fun getCount() = 3

    companion object {
        const val EMAIL = 0
        const val PHONE = 1
        const val CODE = 2
    }
}
