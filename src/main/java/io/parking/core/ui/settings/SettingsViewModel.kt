/*
 * Exposes the stored language code from the user settings repository to the settings screen.
 */
package io.parking.core.ui.settings

import androidx.lifecycle.ViewModel

import io.parking.core.data.usersettings.UserSettingsRepository

class SettingsViewModel(private val repository: UserSettingsRepository) : ViewModel() {

  fun getSelectedLanguage() = repository.getSelectedLanguage()
}
