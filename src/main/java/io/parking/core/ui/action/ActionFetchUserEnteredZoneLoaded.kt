/*
 * Action carrying the loaded list of zones, which may be null.
 */
package io.parking.core.ui.action

import io.parking.core.data.zone.Zone
import io.parking.core.ui.base.Action

data class ActionFetchUserEnteredZoneLoaded(val zones: List<Zone>?) :
    Action<List<Zone>>(zones)
