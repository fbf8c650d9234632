/*
 * Data class handing a possibly null Zone to the Action<Zone> constructor; equality compares zone.
 */
package io.parking.core.ui.action

import io.parking.core.data.zone.Zone
import io.parking.core.ui.base.Action

data class ActionFetchSingleZoneLoaded(val zone: Zone?) : Action<Zone>(zone)
