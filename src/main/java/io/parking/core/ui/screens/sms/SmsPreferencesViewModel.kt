/*
 * Lets the user turn text-message reminders and receipts on or off. The view model exposes the
 * user loaded by the repository and turns the two switch values into one settings update.
 * bindSmsPreferences sets the switches from each user emission. On save it disables the button and
 * sends the switch states, then either notifies and closes on success or re-enables the button and
 * notifies on error. The user LiveData is created once, when the view model is built, so every
 * binding observes the same load.
 */
package io.parking.core.ui.screens.sms

import android.view.View
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.user.SmsPreferences
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.user.UserSettings
import io.parking.core.data.user.isEnabled

/** The user's text message alerts: reminders before a session ends, and receipts. */
class SmsPreferencesViewModel(private val userRepository: UserRepository) : ViewModel() {

    /**
     * Built once with the view model; LiveData hands observers that attach later the latest value
     * it holds.
     */
    val user: LiveData<Resource<User>> = userRepository.load()

    /** Saves both choices to the user's settings on the server. */
    fun save(reminders: Boolean, receipts: Boolean): LiveData<Resource<UserService.UserUpdates>> =
        userRepository.update(UserService.UserUpdates(userSettings =
            UserSettings(smsReceiptPrefs = SmsPreferences.parse(receipts), smsReminderPrefs = SmsPreferences.parse(reminders))))
}

/**
 * Binds view_sms_preferences for the fragment and the controller that show it: the switches follow
 * the user's settings; save sends them and [close]s, as does "not now". [notify] shows a message.
 */
fun bindSmsPreferences(view: View, owner: LifecycleOwner, viewModel: SmsPreferencesViewModel,
                       notify: (Int) -> Unit, close: () -> Unit) {
    val reminders = view.findViewById<SwitchCompat>(R.id.smsRemindersSwitch)
    val receipts = view.findViewById<SwitchCompat>(R.id.smsReceiptsSwitch)
    viewModel.user.observe(owner, Observer { resource ->
        resource.data?.userSettings?.let {
            // A missing preference object counts as off, so its switch stays unchecked.
            reminders.isChecked = it.smsReminderPrefs?.isEnabled() == true
            receipts.isChecked = it.smsReceiptPrefs?.isEnabled() == true
        }
    })
    // The button stays disabled while the request is out, so a second tap can't send a duplicate
    // update; only an error enables it again.
    view.findViewById<Button>(R.id.smsSaveButton).setOnClickListener { save ->
        save.isEnabled = false
        // Each tap observes a new LiveData from save; loading results fall through to the else
        // branch and change nothing.
        viewModel.save(reminders.isChecked, receipts.isChecked).observe(owner, Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    notify(R.string.sms_preferences_saved)
                    close()
                }
                Status.ERROR -> {
                    save.isEnabled = true
                    notify(R.string.server_error)
                }
                else -> Unit
            }
        })
    }
    // Closes without saving, so the switches' current positions are discarded.
    view.findViewById<Button>(R.id.smsNotNowButton).setOnClickListener { close() }
}
