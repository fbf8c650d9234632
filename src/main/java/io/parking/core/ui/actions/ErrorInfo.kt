/*
 * Turns two SMS preference flags into one of four summary strings, looked up through the injected
 * Context.
 */
package io.parking.core.ui.actions

import android.content.Context
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.user.UserSettings
import io.parking.core.data.user.isEnabled
import javax.inject.Inject

/** Describes the user's text-message settings on the session detail's "text alerts" tile. */
class ErrorInfo @Inject constructor(private val context: Context) {
    fun describe(settings: UserSettings): String {
        // A missing preference counts as off, because null is not true; reminders on with receipts
        // null gives sms_alerts_reminders.
        val reminders = settings.smsReminderPrefs?.isEnabled() == true
        val receipts = settings.smsReceiptPrefs?.isEnabled() == true
        return context.getString(when {
            reminders && receipts -> R.string.sms_alerts_all
            reminders -> R.string.sms_alerts_reminders
            receipts -> R.string.sms_alerts_receipts
            else -> R.string.sms_alerts_off
        })
    }
}
