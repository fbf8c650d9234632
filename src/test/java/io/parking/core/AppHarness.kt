package io.parking.core

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager.widget.ViewPager
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.api.ApiSettings
import io.parking.core.ui.activities.SplashActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.server.ParkingServer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the app as a user does, against the stand-in server on loopback: start from the launcher
 * activity, follow the activities the app opens, sign in through onboarding.
 */
class AppHarness {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = ParkingServer()
    /** When set, the next request whose "METHOD path" matches is answered with this instead of by the server. */
    @Volatile var nextAnswer: Pair<Regex, MockResponse>? = null
    /** The paths the app asked the server for, in order. */
    val paths: MutableList<String> = CopyOnWriteArrayList()
    /** Between the app and the stand-in server: records each path and gives [nextAnswer]. */
    private val relay = MockWebServer().apply {
        setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                paths += request.path!!
                val answer = synchronized(this) {
                    nextAnswer?.takeIf { it.first.matches("${request.method} ${request.path}") }?.also { nextAnswer = null }
                }
                return answer?.second ?: server.dispatch(request)
            }
        })
        start(InetAddress.getLoopbackAddress(), 0)
    }
    val url = server.start().let { relay.url("/").toString() }.also { ApiSettings.setBaseUrl(app, it) }

    /** The activities started here, the top one last. */
    private val activities = mutableListOf<ActivityController<out Activity>>()

    private val ActivityController<out Activity>.state get() = (get() as LifecycleOwner).lifecycle.currentState

    /**
     * What Android does and Robolectric does not: an activity that finished is destroyed, and the
     * one it uncovers is restarted and resumed.
     */
    private fun settle() {
        activities.filter { it.get().isFinishing }.forEach { activities.remove(it); it.close() }
        activities.lastOrNull()?.takeIf { it.state == Lifecycle.State.CREATED }?.restart()?.resume()
    }

    /** Lets the main looper run until [condition] holds (network answers come from other threads). */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            settle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** Starts [type] on top: the activity it covers is paused, and stopped once the new one shows. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        settle()
        val covered = activities.lastOrNull()?.takeIf { it.state == Lifecycle.State.RESUMED }?.pause()
        val controller = Robolectric.buildActivity(type, intent).setup()
        covered?.stop()
        activities += controller
        return controller.get()
    }

    /** Turns [activity] as a device does: saved, destroyed and created again from its saved state. */
    fun recreate(activity: Activity): Activity = activities.first { it.get() === activity }.recreate().get()

    /** The next activity [from] opens, created and resumed. */
    fun follow(from: Activity? = null): Activity {
        var next: Intent? = null
        waitUntil { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next!!.component!!.className) as Class<Activity>
        return launch(type, next)
    }

    /** Starts the app from its launcher activity and returns the screen it settles on. */
    fun start(): Activity {
        launch(SplashActivity::class.java)
        return follow()
    }

    /** Signs in with [email] through onboarding, ending on the main screen. */
    fun signInByEmail(email: String = "driver@example.com"): Activity {
        val onboarding = start() as OnBoardingActivity
        onboarding.findViewById<EditText>(R.id.emailInput).setText(email)
        click(onboarding, R.id.emailContinue)
        waitUntil { server.lastCode(email) != null }
        enterCode(onboarding, server.lastCode(email)!!)
        return follow()
    }

    fun enterCode(onboarding: OnBoardingActivity, code: String) {
        waitUntil { onboarding.findViewById<ViewPager>(R.id.onboardingPager).currentItem == 2 && onboarding.findViewById<View>(R.id.codeInput) != null }
        onboarding.findViewById<EditText>(R.id.codeInput).setText(code)
        click(onboarding, R.id.codeContinue)
    }

    fun click(activity: Activity, id: Int) {
        waitUntil { activity.findViewById<View>(id)?.isEnabled == true }
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts of the visible text views on [activity]'s screen. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** Answers the next payment (a session started or extended) as the server does a quote over 15 minutes old. */
    fun expireNextPayment() {
        nextAnswer = Regex("POST .*/sessions(/\\d+/extend)?") to MockResponse().setResponseCode(400).setBody("{\"message\":\"Quote Expired\"}")
    }

    fun close() {
        relay.shutdown()
        server.close()
    }
}
