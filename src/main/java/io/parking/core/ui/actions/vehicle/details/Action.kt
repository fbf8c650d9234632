/*
 * Pairs a tap type with the tapped row's id; ROW_TAP is the only type.
 */
package io.parking.core.ui.actions.vehicle.details

/** Events from list rows, such as a tap on a history row carrying the session id. */
class Action {
    enum class Type { ROW_TAP }

    data class Event(val type: Type, val id: Long)
}
