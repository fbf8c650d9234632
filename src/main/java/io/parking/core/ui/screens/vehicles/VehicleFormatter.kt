/*
 * Gives the screens one entry point for writing a vehicle as text, delegating to
 * formatLicensePlate.
 */
package io.parking.core.ui.screens.vehicles

import io.parking.core.data.vehicle.Vehicle
import io.parking.core.ui.scenes.vehicle.formatLicensePlate

/** A vehicle as one line, as the other screens show it: "ABC123 (NY)". */
object VehicleFormatter {
    fun format(vehicle: Vehicle) = formatLicensePlate(vehicle)
}
