/*
 * Action carrying a nullable ZoneAvailability payload; shaped exactly like the loaded action.
 */
package io.parking.core.ui.action

import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.ui.base.Action

data class ZoneAvailabilityLoadingAction(val availability: ZoneAvailability?) :
    Action<ZoneAvailability?>(availability)
