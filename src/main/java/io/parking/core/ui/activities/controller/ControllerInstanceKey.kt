/*
 * Names the starting screens ControllerActivity can open; the chosen constant travels in its
 * launch intent as a serializable extra.
 */
package io.parking.core.ui.activities.controller

enum class ControllerInstanceKey {
    CREATE_SESSION_CONTROLLER,
    CONFIRM_PAYMENT_CONTROLLER,
    ADD_TIME_CONTROLLER,
    SESSION_DETAIL_CONTROLLER,
    ACCOUNT_CONTROLLER,
    PAYMENT_CONTROLLER,
    VEHICLES_CONTROLLER,
    SUPPORT_CONTROLLER,
    RESOURCES_CONTROLLER,
    PARKING_HISTORY_CONTROLLER
}
