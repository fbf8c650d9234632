/*
 * Action carrying a nullable SpaceAvailability as its payload, exposed as availability.
 */
package io.parking.core.ui.action

import io.parking.core.data.space.SpaceAvailability
import io.parking.core.ui.base.Action

data class SpaceAvailabilityLoadedAction(val availability: SpaceAvailability?) :
    Action<SpaceAvailability?>(availability)
