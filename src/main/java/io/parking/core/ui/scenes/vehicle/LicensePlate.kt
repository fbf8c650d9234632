package io.parking.core.ui.scenes.vehicle

import io.parking.core.data.vehicle.Vehicle

/**
 * The plate with where it was issued, e.g. "ABC123 (NY)".
 */
fun formatLicensePlate(vehicle: Vehicle) =
        "${vehicle.licensePlateNumber} (${vehicle.jurisdiction.toStateInitials()})"
