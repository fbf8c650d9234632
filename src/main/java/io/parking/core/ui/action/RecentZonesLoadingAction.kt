/*
 * Action carrying a nullable recent zone list; same shape as loaded action.
 */
package io.parking.core.ui.action

import io.parking.core.data.zone.Zone
import io.parking.core.ui.base.Action

data class RecentZonesLoadingAction(val zones: List<Zone>?) : Action<List<Zone>?>(zones)
