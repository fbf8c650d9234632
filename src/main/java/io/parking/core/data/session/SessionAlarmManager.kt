/*
 * Schedules and delivers session expiry warnings, and builds the notifications used for them and
 * for the active-session service. updateSessionAlarms aims a broadcast back at this receiver that
 * carries the session id and a ready-made text. The broadcast is keyed by session id, so
 * rescheduling replaces the earlier alarm. onReceive posts that text as a high-priority
 * notification. The warning threshold is shared companion state.
 */
package io.parking.core.data.session

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ui.format.formatTimeOfDay
import io.parking.core.utils.NtpClock
import org.threeten.bp.ZoneId

/**
 * A session's expiry warning: an alarm at its end time minus the remote settings' warning
 * threshold, which this receiver turns into a notification.
 */
class SessionAlarmManager : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The text was fixed when the alarm was scheduled, so it shows the end time as it stood
        // then.
        val notification = notificationBuilder(context)
                .setContentTitle(context.getString(R.string.session_expiring_title))
                .setContentText(intent.getStringExtra(EXTRA_TEXT))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()
        // The notification id is the session id, so a second warning for the same session replaces
        // the first; a missing extra gives 0.
        NotificationManagerCompat.from(context).notify(intent.getIntExtra(EXTRA_ID, 0), notification)
    }

    companion object {
        private const val CHANNEL_ID = "parking_sessions"
        private const val EXTRA_ID = "session_id"
        private const val EXTRA_TEXT = "text"

        /**
         * Minutes before its end a session is warned of; ActiveSessionNotificationService sets it
         * from the remote settings. Until then no warning is scheduled.
         */
        var warningThresholdMinutes: Long? = null

        /**
         * Schedules (or moves) the warning of [session]; an ended session's warning is cancelled. A
         * warning time already past fires at once.
         */
        fun updateSessionAlarms(session: Session, context: Context?) {
            // Without a context, nothing is scheduled or cancelled.
            context ?: return
            val text = "${context.getString(R.string.zone_label, session.zone.number, session.zone.name)}: " +
                    context.getString(R.string.ends_at, formatTimeOfDay(session.endTime, context, ZoneId.of(session.zone.timeZone), true))
            // The same intent and request code are built on every call, so the cancel below
            // matches an alarm set earlier for this session.
            val intent = Intent(context, SessionAlarmManager::class.java)
                    .putExtra(EXTRA_ID, session.id.toInt()).putExtra(EXTRA_TEXT, text)
            // FLAG_UPDATE_CURRENT swaps in the newest text; FLAG_IMMUTABLE is required for
            // PendingIntents from Android 12 on.
            val pending = PendingIntent.getBroadcast(context, session.id.toInt(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val threshold = warningThresholdMinutes
            // The check uses NtpClock rather than the device clock; a session ending now or
            // earlier counts as ended.
            if (threshold == null || !session.endTime.isAfter(NtpClock.now())) {
                alarms.cancel(pending)
            } else {
                // With a 10-minute threshold, a session ending at 17:30 warns at 17:20; set is
                // inexact, so the system may deliver it somewhat later. RTC_WAKEUP wakes the
                // device for it.
                alarms.set(AlarmManager.RTC_WAKEUP, session.endTime.minusMinutes(threshold).toInstant().toEpochMilli(), pending)
            }
        }

        /** A notification on the parking sessions channel, opening the app when tapped. */
        fun notificationBuilder(context: Context): NotificationCompat.Builder {
            // Channels exist only from Android 8; creating a channel that already exists changes
            // only its name and description, so this runs on every build.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                        NotificationChannel(CHANNEL_ID, context.getString(R.string.session_notification_channel), NotificationManager.IMPORTANCE_HIGH))
            }
            // A tap opens the app's launch activity; request code 0 means every notification
            // shares this one PendingIntent.
            val open = PendingIntent.getActivity(context, 0, context.packageManager.getLaunchIntentForPackage(context.packageName),
                    PendingIntent.FLAG_IMMUTABLE)
            return NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_parking)
                    .setContentIntent(open)
        }
    }
}
