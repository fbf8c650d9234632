/*
 * Passes a possibly null ZoneAvailability to Action as its payload, unchanged.
 */
package io.parking.core.ui.quickpark

import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.ui.base.Action

data class ActionSingleZoneAvailabilityLoaded(val zoneAvailability: ZoneAvailability?) : Action<ZoneAvailability?>(zoneAvailability)
