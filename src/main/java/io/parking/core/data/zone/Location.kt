package io.parking.core.data.zone

/**
 * Where a zone is: its address and coordinates.
 */
data class Location(
    val address: String? = null,
    val cc: String? = null,
    val city: String? = null,
    val country: String? = null,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val postalCode: String? = null,
    val state: String? = null
)
