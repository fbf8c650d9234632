/*
 * Action carrying a non-null Vehicle as its payload, exposed as vehicle.
 */
package io.parking.core.ui.action

import io.parking.core.data.vehicle.Vehicle
import io.parking.core.ui.base.Action

data class UserPickedVehicleAction(val vehicle: Vehicle) : Action<Vehicle>(vehicle)
