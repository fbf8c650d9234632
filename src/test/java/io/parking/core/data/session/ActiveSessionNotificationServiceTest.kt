/*
 * Tests the ongoing-session notification service and the alarms that warn before a session ends.
 * AppHarness runs the app against the local server, and ParkingHelper creates the sessions. The
 * first test follows the whole path: the main screen starts the service, the service shows a
 * session, an alarm fires SessionAlarmManager, and an authorization failure stops the service. The
 * second test calls SessionAlarmManager's companion methods directly.
 */
package io.parking.core.data.session

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import io.parking.core.AppHarness
import io.parking.core.ParkingHelper
import io.parking.core.data.api.AuthorizationEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActiveSessionNotificationServiceTest {
    private val harness = AppHarness()
    /**
     * Built on first use. tearDown closes it before the harness.
     */
    private val parking by lazy { ParkingHelper(harness.app) }

    @After
    fun tearDown() {
        parking.close()
        harness.close()
    }

    /**
     * The main screen starts the service: it shows the session expiring first and schedules its
     * warning at the remote settings' threshold (15 minutes); the warning is posted when due, and
     * a lost sign-in stops the service.
     */
    @Test
    fun notifiesTheSessionExpiringFirstAndWarnsBeforeItsEnd() {
        harness.signInByEmail()
        // The 120-minute session is parked first, so the 60-minute one, parked second, is the one
        // that ends first.
        parking.park(120)
        val first = parking.park(60)
        harness.start()
        // Reads Robolectric's queue of started services until the notification service's intent
        // turns up. first() throws if that service was never started.
        val intent = generateSequence { shadowOf(harness.app).nextStartedService }
                .first { it.component?.className == ActiveSessionNotificationService::class.java.name }
        val service = Robolectric.buildService(ActiveSessionNotificationService::class.java, intent).create().startCommand(0, 1).get()
        harness.waitUntil { shadowOf(service).lastForegroundNotification?.extras?.getString("android.title") == "202 Civic Center Lot" }
        // The notification's timestamp is the first-ending session's end time in epoch
        // milliseconds.
        assertEquals(first.endTime.toInstant().toEpochMilli(), shadowOf(service).lastForegroundNotification.`when`)

        val alarms = shadowOf(harness.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // single() also fails if more than one alarm has that trigger time.
        val alarm = alarms.scheduledAlarms.single { it.triggerAtTime == first.endTime.minusMinutes(15).toInstant().toEpochMilli() }
        // The alarm's saved intent is handed to onReceive directly, as the system would deliver it
        // on trigger.
        SessionAlarmManager().onReceive(harness.app, shadowOf(alarm.operation).savedIntent)
        val posted = shadowOf(harness.app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { it.extras.getString("android.title") == "Your parking ends soon" })

        service.authorizationEventProvider.publish(AuthorizationEvent.UNAUTHORIZED)
        harness.waitUntil { shadowOf(service).isStoppedBySelf }
    }

    /** An ended (stopped) session's warning is cancelled. */
    @Test
    fun endedSessionHasNoWarning() {
        harness.signInByEmail()
        val session = parking.park(60)
        // The threshold is set directly, because this test does not start the app.
        SessionAlarmManager.warningThresholdMinutes = 15
        SessionAlarmManager.updateSessionAlarms(session, harness.app)
        val alarms = shadowOf(harness.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertEquals(1, alarms.scheduledAlarms.size)
        // A copy whose end equals its start counts as ended, and updating with it cancels the
        // warning that was pending.
        SessionAlarmManager.updateSessionAlarms(session.copy(endTime = session.startTime), harness.app)
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
