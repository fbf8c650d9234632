/*
 * Holds the account screen's state. Every read of settings asks the repository for a fresh load,
 * and linked caches the flag, which stays null until the fragment stores a loaded value.
 */
package io.parking.core.ui.account

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import io.parking.core.appconfig.AppSettings
import io.parking.core.appconfig.AppSettingsRepository
import io.parking.core.data.Resource
import io.parking.core.ui.login.email.UserPreferences

class AccountViewModel constructor(
    private val settingsRepo: AppSettingsRepository,
    operatorLoginPreferenceUtil: UserPreferences
) : ViewModel() {

    val settings: LiveData<Resource<AppSettings>>
        get() = settingsRepo.loadSettings(true)

    var linked: Boolean? = null
}
