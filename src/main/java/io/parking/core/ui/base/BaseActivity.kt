/*
 * Base activity that wires Dagger fragment injection, analytics and the app language for every
 * screen. In onCreate it lays content out under a light status bar, then pads the content view
 * back down by the bar's height. It then creates the analytics logger and reports the subclass's
 * screenName. Next it applies any language stored in preferences, and finally passes the resulting
 * locale's language to Helpshift. trackEvent relies on the logger made in onCreate, so it must not
 * be called earlier.
 */
package io.parking.core.ui.base

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import dagger.android.DispatchingAndroidInjector
import io.parking.core.analytics.AnalyticsLogger
import io.parking.core.analytics.FirebaseAnalyticsLogger
import io.parking.core.ui.format.getLocale
import io.parking.core.ui.format.setLocale
import io.parking.core.utils.AppPreferences
import java.util.Locale
import javax.inject.Inject

abstract class BaseActivity : dagger.android.support.DaggerAppCompatActivity(), dagger.android.support.HasSupportFragmentInjector {
    /**
     * Handed out by supportFragmentInjector, so this activity's fragments are injected from the
     * same graph as the activity.
     */
    @Inject lateinit var androidInjector: DispatchingAndroidInjector<Fragment>

    /**
     * Reported once, in onCreate, as the current analytics screen.
     */
    abstract fun screenName(): String

    @Inject lateinit var sharedPreferences: SharedPreferences

    private lateinit var analytics: AnalyticsLogger

    /**
     * Computed on every read by looking up the platform's status_bar_height dimension by name;
     * getIdentifier returns 0 when it is absent, which gives zero padding.
     */
    private val statusBarHeight: Int
        get() {
            val resourceId = this.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (resourceId > 0) this.resources.getDimensionPixelSize(resourceId) else 0
        }

    override fun supportFragmentInjector(): DispatchingAndroidInjector<Fragment> = androidInjector

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }

        // Content is laid out under the status bar, so push it down by the bar's height
        findViewById<View>(android.R.id.content).apply {
            updatePadding(top = statusBarHeight)
        }

        // Init analytics calls
        analytics = FirebaseAnalyticsLogger(this)
        analytics.setCurrentScreen(this, screenName(), null)

        // Runs after super.onCreate, by which point Dagger has injected sharedPreferences.
        applyStoredLocale(this)

        // Read after applyStoredLocale, so Helpshift gets the language as it stands once any
        // stored choice has been applied.
        com.helpshift.Core.setLanguage(getLocale(this).language)
    }

    /**
     * An empty preference means no language was chosen. setLocale is only called when the stored
     * locale differs by Locale.equals, which also compares country. For example, a stored "de"
     * against a current de_DE still differs, so setLocale runs.
     */
    private fun applyStoredLocale(context: Context) {
        val langPref = AppPreferences(sharedPreferences).selectedLanguage

        if (langPref != "") {
            val locale = Locale(langPref)
            if (locale != getLocale(context)) {
                setLocale(locale, context)
            }
        }
    }

    /**
     * Open so subclasses can intercept events; it throws if called before onCreate has set
     * analytics.
     */
    open fun trackEvent(eventName: String, values: Bundle) {
        analytics.logEvent(eventName, values)
    }
}
