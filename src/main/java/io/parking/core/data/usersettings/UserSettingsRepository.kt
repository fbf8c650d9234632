package io.parking.core.data.usersettings

import io.parking.core.utils.AppPreferences

/**
 * The user's device settings under the name the settings screen uses.
 */
typealias UserSettingsRepository = AppPreferences
