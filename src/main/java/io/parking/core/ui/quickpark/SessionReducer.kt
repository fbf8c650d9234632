/*
 * SessionReducer turns each incoming action into a new copy of the quick-park view state and never
 * changes the state it is given. reduce picks a branch by action type. Session lists are sorted,
 * or grouped into repeated trips. Quote fields are set or cleared, zone and availability are kept
 * consistent, and errors and app settings are copied in. Actions that match no branch, and loading
 * actions with null data, return the state as passed.
 */
package io.parking.core.ui.quickpark

import io.parking.core.data.session.Session
import io.parking.core.ui.base.Action
import io.parking.core.ui.quickpark.QuickParkViewModel.ViewState as SessionState
import io.parking.core.ui.sortActiveSessions
import io.parking.core.utils.NtpClock

class SessionReducer {

    private fun buildSessionKey(session: Session): String {
        // A null vehicle prints as "null", and the duration is in whole seconds; for example, zone
        // 7, vehicle 3, parked 09:00 to 10:30 gives "7,3,5400".
        return "${session.zone.id},${session.vehicle?.id},${session.endTime.toEpochSecond() - session.startTime.toEpochSecond()}"
    }

    /**
     * Finds sessions that occur more than once with the same zone, vehicle and duration,
     * returning the first session of each such group.
     *
     * Session key format: 'zoneId,vehicleId,durationSeconds'
     */
    private fun findDuplicateVehicleSessions(result: List<Session>): List<Session> {
        val duplicateSessions = mutableMapOf<String, MutableList<Session>>()

        // Sessions without a vehicle are dropped before grouping, so they never appear in the
        // result.
        result
            .filter { session -> session.vehicle != null }
            .forEach { session ->
                val key = buildSessionKey(session)
                if (!duplicateSessions.containsKey(key)) {
                    duplicateSessions[key] = mutableListOf()
                }
                duplicateSessions[key]?.add(session)
            }

        // mutableMapOf keeps insertion order, so groups come out in order of first appearance; for
        // keys A, B, A only the first A session is returned.
        return duplicateSessions.values.filter { sessions -> sessions.size > 1 }
            .asSequence()
            .map { sessions -> sessions[0] }
            .toList()
    }

    fun reduce(state: SessionState, action: Action<*>): SessionState {
        when {
            (action is ActionSessionsLoading || action is ActionSessionsLoaded) -> {
                // The unchecked cast assumes the action carries a List<Session>; any other payload
                // throws ClassCastException.
                action.data?.let {
                    val sessions: List<Session> =
                        (it as List<Session>).toMutableList().sortActiveSessions(NtpClock.instance.nowMillis.toInt())
                    // Loading and loaded actions share one branch, so data that arrives with a
                    // loading action is shown while the flag stays true.
                    val loading = action is ActionSessionsLoading
                    return state.copy(
                        activeSessions = sessions,
                        activeSessionsLoading = loading
                    )
                }
            }

            (action is ActionQuickParkLoading || action is ActionQuickParkLoaded) -> {
                action.data?.let {
                    // Quick sessions are only the repeated zone, vehicle and duration
                    // combinations, not every recent session.
                    val recentZoneVehicles: List<Session> = findDuplicateVehicleSessions(action.data as List<Session>)
                    val loading = action is ActionQuickParkLoading
                    return state.copy(
                        quickSessions = recentZoneVehicles,
                        quickSessionsLoading = loading
                    )
                }
            }

            (action is ActionQuoteLoaded) -> {
                // A null quote request sets all five quote fields to null.
                val quote = action.quoteRequest
                return state.copy(
                    quoteId = quote?.quoteId,
                    zoneName = quote?.zoneName,
                    zoneNumber = quote?.zoneNumber,
                    spaceOrLPN = quote?.spaceOrLPN,
                    smsEnabled = quote?.smsEnabled,
                )
            }

            (action is ActionRequestQuote || action is ActionClearQuote) -> {
                // Clears the earlier quote so that stale quote details are not shown while a new
                // one is requested or after it is dismissed.
                return state.copy(quoteId = null, zoneName = null, zoneNumber = null, spaceOrLPN = null)
            }

            (action is ActionSingleZoneLoaded) -> {
                val zone = action.zone
                // Keep the current availability while it belongs to the loaded zone (or none is set);
                // a different zone clears it.
                val availability = if (zone != null) {
                    if (state.zoneAvailability == null || zone.id == state.zoneAvailability?.id) {
                        state.zoneAvailability
                    } else {
                        null
                    }
                } else {
                    state.zoneAvailability
                }
                return state.copy(zone = zone, zoneAvailability = availability)
            }

            (action is ActionClearZone) -> {
                return state.copy(zone = null, zoneAvailability = null)
            }

            (action is ActionSingleZoneAvailabilityLoaded) -> {
                // A closed zone only sets the error and keeps the previous availability; a null
                // availability clears it.
                return if (action.zoneAvailability != null && !action.zoneAvailability!!.isOpen) {
                    state.copy(errorType = SessionState.ErrorType.SINGLE_ZONE_CLOSED)
                } else {
                    state.copy(zoneAvailability = action.zoneAvailability)
                }
            }

            (action is ActionError) -> {
                // The payload must be ErrorInfo, otherwise the cast throws.
                val errorInfo = action.data as ErrorInfo
                return state.copy(errorType = errorInfo.errorType, serverErrorMessage = errorInfo.serverErrorMessage)
            }
            (action is ActionAppSettingsLoaded && action.appSettings != null) -> {
                with(action) {
                    return state.copy(appSettings = appSettings)
                }
            }
        }
        return state
    }
}
