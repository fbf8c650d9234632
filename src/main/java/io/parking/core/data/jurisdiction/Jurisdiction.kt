package io.parking.core.data.jurisdiction

/**
 * A country vehicles can be registered in, with its plate-issuing [subdivisions].
 */
data class Jurisdiction(
    val code: String,
    val name: String,
    val subdivisions: List<Subdivision>?
)
