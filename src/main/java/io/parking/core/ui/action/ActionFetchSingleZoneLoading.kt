/*
 * Carries the same nullable Zone payload as ActionFetchSingleZoneLoaded; only the class type
 * differs.
 */
package io.parking.core.ui.action

import io.parking.core.data.zone.Zone
import io.parking.core.ui.base.Action

data class ActionFetchSingleZoneLoading(val zone: Zone?) : Action<Zone>(zone)
