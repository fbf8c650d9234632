/*
 * Action carrying a nullable ZoneAvailability as its payload, exposed as availability.
 */
package io.parking.core.ui.action

import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.ui.base.Action

data class ZoneAvailabilityLoadedAction(val availability: ZoneAvailability?) :
    Action<ZoneAvailability?>(availability)
