/*
 * Passes a possibly null vehicle list to Action as its payload, like ActionFetchVehiclesLoaded.
 */
package io.parking.core.ui.action

import io.parking.core.data.vehicle.Vehicle
import io.parking.core.ui.base.Action

data class ActionFetchVehiclesLoading(val vehicles: List<Vehicle>?) : Action<List<Vehicle>>(vehicles)
