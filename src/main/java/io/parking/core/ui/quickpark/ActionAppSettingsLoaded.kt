/*
 * Wraps loaded AppSettings as the payload handed to the base Action.
 */
package io.parking.core.ui.quickpark

import io.parking.core.appconfig.AppSettings
import io.parking.core.ui.base.Action

data class ActionAppSettingsLoaded(val appSettings: AppSettings): Action<AppSettings?>(appSettings)
