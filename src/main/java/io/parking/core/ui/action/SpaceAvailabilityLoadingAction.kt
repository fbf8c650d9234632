/*
 * Action carrying a nullable SpaceAvailability payload; shaped exactly like the loaded action.
 */
package io.parking.core.ui.action

import io.parking.core.data.space.SpaceAvailability
import io.parking.core.ui.base.Action

data class SpaceAvailabilityLoadingAction(val availability: SpaceAvailability?) :
    Action<SpaceAvailability?>(availability)
