/*
 * Folds UI actions into HistoryDetailViewModel.DetailState without mutating it. Each handled
 * action with a non-null payload returns a copy with one or two fields replaced, and each stored
 * payload is wrapped in a ConsumableEvent. Unknown actions and null payloads return the same
 * state.
 */
package io.parking.core.ui.actions

import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.ui.base.Action
import io.parking.core.ui.format.ConsumableEvent

class AppReducer {

    data class AppInfo(val isSingleZone: Boolean,
                       val locationPhrase: String)

    /**
     * Each `return` inside `let` exits reduce directly, so the first matching branch decides the
     * result.
     */
    fun reduce(state: HistoryDetailViewModel.DetailState, action: Action<*>): HistoryDetailViewModel.DetailState {
        when (action) {
            is ActionDefault -> action.payload?.let {
                return state.copy(singleZone = it.isSingleZone,
                        locationPhrase = it.locationPhrase)
            }

            is ActionLoadSession -> action.payload?.let {
                return state.copy(sessionResult = ConsumableEvent(it))
            }

            is ActionReceiptRequest -> action.payload?.let {
                return state.copy(receiptRequest = ConsumableEvent(it))
            }

            is ActionStopParkingRequest -> action.payload?.let {
                // A response with data sets sessionResult to a SUCCESS resource holding
                // data.session; without data, sessionResult is set to null, dropping any earlier
                // value.
                return state.copy(sessionResult = if (it.data != null) ConsumableEvent(Resource(Status.SUCCESS, it.data.session)) else null,
                        sessionStopRequest = ConsumableEvent(it))
            }

            is ActionLoadUserRequest -> action.payload?.let {
                return state.copy(userResult = ConsumableEvent(it))
            }

            is ActionAddValidationRequest -> action.payload?.let {
                return state.copy(sessionResult = ConsumableEvent(it), sessionAddTimeRequest = ConsumableEvent(it))
            }

            is ActionUpdateEmailRequest -> action.payload?.let {
                return state.copy(userUpdatesRequested = ConsumableEvent(it))
            }
        }
        /**
         * Reached for unmatched action types, or when the payload is null so `let` never runs.
         */
        return state
    }
}
