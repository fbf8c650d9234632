/*
 * Decides whether to offer the SMS preferences. It merges two sources, the enabled flag and the
 * loaded user, into one state that starts inactive, and every change of either source recomputes
 * that state through publishState.
 */
package io.parking.core.ui.features.sms

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.user.SmsPreferences
import io.parking.core.data.user.UserRepository
import io.parking.core.ui.login.email.UserPreferences

/**
 * Either SmsDisplayActive or SmsDisplayInactive; because the class is sealed, a when over it needs
 * no else branch.
 */
sealed class SmsDisplayState

object SmsDisplayActive : SmsDisplayState()

object SmsDisplayInactive : SmsDisplayState()

/**
 * The SMS preferences are offered after a session was started ([setEnabled]) when the app sends
 * SMS and the user has never set either preference.
 */
class SmsDisplayRules(userRepository: UserRepository, private val preferences: UserPreferences) {
    private val enabled = MutableLiveData<Boolean>()
    private val user = userRepository.load()
    private val stateSource = MediatorLiveData<SmsDisplayState>()

    val state: LiveData<SmsDisplayState>
        get() = stateSource

    init {
        stateSource.value = SmsDisplayInactive
        stateSource.addSource(enabled) { publishState() }
        stateSource.addSource(user) { publishState() }
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled.value = enabled
    }

    private fun publishState() {
        // When there is no user or no settings yet, neverSet is false, so the state stays
        // inactive.
        val settings = user.value?.data?.userSettings
        val neverSet = settings != null && listOf(settings.smsReceiptPrefs, settings.smsReminderPrefs)
                .all { it == null || it == SmsPreferences.NEVER_SET }
        // All three conditions must hold. For example, enabled true, SMS on and both preferences
        // null gives active.
        stateSource.value = if (enabled.value == true && preferences.smsEnabled && neverSet) SmsDisplayActive else SmsDisplayInactive
    }
}
