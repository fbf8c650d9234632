// Stand-in for the Helpshift SDK's Core (com.helpshift, not served): the signed-in support user,
// the SDK language, and (after install) the app's current activity, where the rate-app alert of
// com.helpshift.support.Support is shown.
package com.helpshift

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

object Core {
  /** The user support conversations belong to; null when signed out. */
  var user: HelpshiftUser? = null
    private set
  /** The language of the SDK's screens; null follows the device. */
  var language: String? = null
    private set
  private var front: WeakReference<Activity>? = null

  /** Starts following the app's activities, so the SDK's dialogs can be shown. */
  @JvmStatic
  fun install(application: Application, apiKey: String?, domainName: String?, appId: String?) {
    // The API key, domain and app id are ignored here and only activity tracking is set up,
    // whereas the real install configures the SDK with them.
    application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = follow(activity)
      override fun onActivityStarted(activity: Activity) = follow(activity)
      override fun onActivityResumed(activity: Activity) = follow(activity)
      override fun onActivityPaused(activity: Activity) {}
      override fun onActivityStopped(activity: Activity) {}
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
      override fun onActivityDestroyed(activity: Activity) {
        if (front?.get() === activity) {
          front = null
        }
      }
    })
  }

  @JvmStatic
  fun login(user: HelpshiftUser) {
    this.user = user
  }

  @JvmStatic
  fun logout() {
    user = null
  }

  @JvmStatic
  fun setLanguage(language: String) {
    this.language = language
  }

  /** The activity in front, or null before install or when none is alive. */
  internal fun currentActivity(): Activity? = front?.get()?.takeUnless { it.isFinishing }

  private fun follow(activity: Activity) {
    front = WeakReference(activity)
  }
}
