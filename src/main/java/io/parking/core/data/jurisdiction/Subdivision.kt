package io.parking.core.data.jurisdiction

/**
 * A state or province; [code] is "<country>-<state>", e.g. "US-NY".
 */
data class Subdivision(
    val code: String,
    val name: String
)
