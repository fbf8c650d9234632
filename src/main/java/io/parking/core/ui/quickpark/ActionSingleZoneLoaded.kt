/*
 * Passes a possibly null Zone to Action as its payload.
 */
package io.parking.core.ui.quickpark

import io.parking.core.data.zone.Zone
import io.parking.core.ui.base.Action

data class ActionSingleZoneLoaded(val zone: Zone?): Action<Zone?>(zone)
