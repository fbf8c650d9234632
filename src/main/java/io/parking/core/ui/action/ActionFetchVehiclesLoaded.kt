/*
 * Wraps a possibly null vehicle list as the payload passed to Action.
 */
package io.parking.core.ui.action

import io.parking.core.data.vehicle.Vehicle
import io.parking.core.ui.base.Action

data class ActionFetchVehiclesLoaded(val vehicles: List<Vehicle>?) :
    Action<List<Vehicle>>(vehicles)
