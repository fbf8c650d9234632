/*
 * Action carrying a possibly null zone list while zones are loading.
 */
package io.parking.core.ui.action

import io.parking.core.data.zone.Zone
import io.parking.core.ui.base.Action

data class ActionFetchUserEnteredZoneLoading(val zones: List<Zone>?) :
    Action<List<Zone>>(zones)
