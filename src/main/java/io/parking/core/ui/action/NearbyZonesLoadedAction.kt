/*
 * Action carrying a nullable list of loaded nearby zones as payload.
 */
package io.parking.core.ui.action

import io.parking.core.data.zone.Zone
import io.parking.core.ui.base.Action

data class NearbyZonesLoadedAction(val zones: List<Zone>?) : Action<List<Zone>?>(zones)
