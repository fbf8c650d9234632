package io.parking.core.ui.navigation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.auth.AuthService
import io.parking.core.ui.activities.onboarding.OnBoardingActivity

class ActivityLauncher {

    /**
     * Launches onboarding screen from a specific [Activity]
     *
     * @param activity - [Activity] launching the onBoardingScreen!
     */
    fun startOnboarding(
            activity: Activity?,
            fbAvailable: Boolean,
            skipPin: Boolean,
            loginId: String = "",
            authMethod: AuthService.Method = AuthService.Method.PHONE,
            token: String = ""
    ) =
            when (activity) {
                // A null activity throws IllegalStateException instead of quietly skipping
                // navigation, so callers must pass a non-null activity.
                null -> throw IllegalStateException("Activity cannot be null!")
                else -> activity.let {
                    val onboardingIntent = Intent(activity, OnBoardingActivity::class.java).apply {
                        this.putExtra("fbAvailable", fbAvailable)
                        this.putExtra("skipToPin", skipPin)
                        this.putExtra("loginId", loginId)
                        // The method travels as its enum name, e.g. PHONE, so renaming a Method
                        // constant changes the value of this extra.
                        this.putExtra("authMethod", authMethod.name)
                        this.putExtra("token", token)
                    }

                    it.startActivity(onboardingIntent)
                    // Finishing the caller keeps it off the back stack, so back from onboarding
                    // does not return here.
                    it.finish()
                    // Called after startActivity and finish so it applies to this transition: no
                    // enter animation, and the closing screen fades out with activity_fade.
                    it.overridePendingTransition(0, R.anim.activity_fade)
                }
            }

    /**
     * Starts the store listing activity in the google play store, falling back to the web version
     * if the play store app isn't available, for the application from which [activity] was called,
     * as determined by [activity.packageName].
     */
    fun openPlayStoreListing(activity: Activity?) {
        when (activity) {
            null -> throw IllegalStateException("Activity cannot be null!")
            else -> activity.run {
                val appPackageName = activity.packageName
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName"))
                    )
                }
            }
        }
    }
}
