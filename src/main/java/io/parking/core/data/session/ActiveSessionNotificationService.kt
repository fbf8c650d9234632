/*
 * Runs as a lifecycle-bound service that shows the first-expiring active session in an ongoing
 * foreground notification and keeps its expiry alarm in step. onCreate wires three streams: a
 * sign-in event stops the service, a settings update sets the shared SessionAlarmManager threshold
 * and reschedules, and each session update goes through show. show keeps the latest session in a
 * field, so onStartCommand and settings that arrive late can reuse it.
 */
package io.parking.core.data.session

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer
import com.passportparking.mobile.buffaloroam.R
import dagger.android.AndroidInjection
import io.parking.core.appconfig.AppSettingsRepository
import io.parking.core.data.SchedulerPool
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.ui.format.formatTimeOfDay
import io.reactivex.disposables.Disposable
import org.threeten.bp.ZoneId

/**
 * While the main screen runs: a foreground notification counting down the active session that
 * expires first (none while no session is active), and that session's expiry warning scheduled at
 * the remote settings' threshold. Stops when the sign-in is lost. The fields are set by the
 * checked-in ActiveSessionNotificationService_MembersInjector.
 */
class ActiveSessionNotificationService : LifecycleService() {
    lateinit var sessionRepository: SessionRepository
    lateinit var appSettingsRepository: AppSettingsRepository
    lateinit var schedulers: SchedulerPool
    lateinit var authorizationEventProvider: AuthorizationEventProvider

    private var authorizationEvents: Disposable? = null
    private var session: Session? = null

    override fun onCreate() {
        super.onCreate()
        // Injection must come before the subscriptions below, which read the lateinit fields.
        AndroidInjection.inject(this)
        // Any authorization event stops the service; it is delivered on the main thread, where
        // stopSelf and the lifecycle callbacks run.
        authorizationEvents = authorizationEventProvider.toFlowable()
                .observeOn(schedulers.mainThread)
                .subscribe { stopSelf() }
        // Observers bound to this service's lifecycle are removed on destroy, so only the Rx
        // subscription above needs disposing.
        appSettingsRepository.loadSettings(true).observe(this, Observer { settings ->
            settings.data?.let {
                // The threshold is set before rescheduling, since updateSessionAlarms cancels
                // instead of scheduling while it is null.
                SessionAlarmManager.warningThresholdMinutes = it.getSessionExpiryWarningThresholdMinutes()
                // Settings may arrive after the session; this reschedules the session already
                // shown, now with the new threshold.
                session?.let { s -> SessionAlarmManager.updateSessionAlarms(s, this) }
            }
        })
        sessionRepository.getSessionExpiringFirst(true).observe(this, Observer { show(it) })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A service started with startForegroundService must be in the foreground at once.
        startForeground(NOTIFICATION_ID, SessionAlarmManager.notificationBuilder(this)
                .setContentTitle(getString(R.string.active_sessions)).build())
        // Redraws the last known session, or drops the foreground state if no session has been
        // seen yet.
        show(session)
        // START_NOT_STICKY: the system does not recreate the service on its own after killing it.
        return START_NOT_STICKY
    }

    private fun show(session: Session?) {
        // Stored before the null check, so a later onStartCommand or settings update sees the
        // current state, including no session.
        this.session = session
        if (session == null) {
            // Removes the notification but keeps the service running, so a new session can be
            // shown again.
            stopForeground(true)
            return
        }
        SessionAlarmManager.updateSessionAlarms(session, this)
        // The end time is formatted for the zone's time zone rather than the device's.
        val endTime = formatTimeOfDay(session.endTime, this, ZoneId.of(session.zone.timeZone), true)
        // setWhen with the end instant plus a count-down chronometer makes the notification show
        // the time left, ticking toward the end.
        startForeground(NOTIFICATION_ID, SessionAlarmManager.notificationBuilder(this)
                .setContentTitle(getString(R.string.zone_label, session.zone.number, session.zone.name))
                .setContentText(getString(R.string.ends_at, endTime))
                .setWhen(session.endTime.toInstant().toEpochMilli())
                .setUsesChronometer(true)
                .setExtras(Bundle())
                .setChronometerCountDown(true)
                .setOngoing(true)
                .build())
    }

    override fun onDestroy() {
        // The authorization subscription is not bound to the lifecycle, so it is disposed here by
        // hand.
        authorizationEvents?.dispose()
        super.onDestroy()
    }

    companion object {
        const val NOTIFICATION_ID = 1
    }
}
