package io.parking.core.data.user

import com.google.gson.annotations.SerializedName

/**
 * Whether the user gets SMS receipts and reminders for sessions; null in an update means unchanged.
 */
data class UserSettings(
    @SerializedName("sms_receipt_prefs")
    var smsReceiptPrefs: SmsPreferences? = null,
    @SerializedName("sms_reminder_prefs")
    var smsReminderPrefs: SmsPreferences? = null
)
