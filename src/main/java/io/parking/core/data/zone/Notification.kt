package io.parking.core.data.zone

/**
 * A notice a zone or space shows; a [required] one explains why it cannot be used.
 */
data class Notification(
    var message: String,
    val required: Boolean
)
