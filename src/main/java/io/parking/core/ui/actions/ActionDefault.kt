/*
 * Carries AppInfo, whose single-zone flag and location phrase AppReducer copies into state.
 */
package io.parking.core.ui.actions

import io.parking.core.ui.base.Action

data class ActionDefault(val appInfo: AppReducer.AppInfo) : Action<AppReducer.AppInfo>(appInfo)
