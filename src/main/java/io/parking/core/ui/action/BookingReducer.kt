/*
 * Turns the current ViewState and one Action into the next ViewState for a booking flow that moves
 * through zone, space or vehicle, rate and quote steps. reduce matches on the action's type and
 * copies the state with a few fields changed, usually including screen, the step to show next.
 * Loading actions mostly set a checked flag. Loaded actions move to the next screen, or only set
 * the flag when their value is null. ErrorAction sends the flow back to an entry screen chosen by
 * error type. After the match, changeScene records whether the screen changed, and newPageLoaded
 * is kept only for page-load actions.
 */
package io.parking.core.ui.action

import io.parking.core.data.zone.Zone
import io.parking.core.ui.action.ZoneSelectViewModel.Screen
import io.parking.core.ui.action.ZoneSelectViewModel.ViewState
import io.parking.core.ui.action.ZoneSelectViewModel.ViewState.ErrorType
import io.parking.core.ui.base.Action

class BookingReducer {

    /**
     * Zones of type "space" or "single" collect a space; every other type, unknown strings
     * included, collects a vehicle instead.
     */
    private fun entryStepFor(zone: Zone): Screen =
        when (zone.type) {
            "space", "single" -> Screen.ENTER_SPACE
            else              -> Screen.ENTER_VEHICLE
        }

    /**
     * Same split as entryStepFor, but names the fetch step that follows an open zone.
     */
    private fun fetchStepFor(zone: Zone): Screen =
        when (zone.type) {
            "space", "single" -> Screen.FETCH_SPACES
            else              -> Screen.FETCH_VEHICLES
        }

    /**
     * newState starts as the given state, so an action no branch matches leaves it unchanged apart
     * from the two fields set at the end.
     */
    fun reduce(state: ViewState, action: Action<*>): ViewState {
        var newState = state
        when (action) {
            is ActionLocationPermissionUpdated -> {
                // A granted permission moves on to loading the zone configuration and hides manual
                // zone entry; a denial returns an unchanged copy.
                newState = if (action.granted) {
                    state.copy(screen = Screen.LOAD_ZONE_CONFIGURATION, showZoneEntry = false)
                } else {
                    state.copy()
                }
            }
            is UserPickedZoneAction -> {
                val zone = action.zone
                // The picked zone goes straight to the availability check, and fields such as an
                // earlier errorType are kept.
                newState = state.copy(
                    selectedZone = zone,
                    screen = Screen.CHECK_ZONE_AVAILABILITY,
                )
            }
            is ActionFetchSingleZoneLoading,
            is ActionFetchSingleZoneLoaded -> {
                // A loaded action's value takes precedence; otherwise the loading action's value
                // is used, so either action can select a zone.
                val maybeZone = (action as? ActionFetchSingleZoneLoaded)?.value
                    ?: (action as? ActionFetchSingleZoneLoading)?.value
                // checkedForSingleZone is set on both paths, so the lookup is recorded as done
                // even when no zone came back.
                newState = if (maybeZone != null) {
                    state.copy(
                        selectedZone = maybeZone,
                        screen = Screen.CHECK_ZONE_AVAILABILITY,
                        checkedForSingleZone = true
                    )
                } else {
                    state.copy(checkedForSingleZone = true)
                }
            }
            is ActionFetchUserEnteredZoneLoaded -> {
                // The count of matches picks the step: none or null reports ZONE_NOT_FOUND, one is
                // selected directly, and two or more go to MULTI_ZONE_OPTION for the user to
                // choose. For example, three matches put all three into multiOptionZones.
                val zones = action.value as List<Zone>?
                newState = when {
                    zones == null || zones.isEmpty() -> {
                        state.copy(
                            screen = Screen.ENTER_ZONE,
                            errorType = ErrorType.ZONE_NOT_FOUND
                        )
                    }
                    zones.size == 1 -> {
                        state.copy(
                            selectedZone = zones.single(),
                            screen = Screen.CHECK_ZONE_AVAILABILITY
                        )
                    }
                    else -> {
                        state.copy(
                            multiOptionZones = zones,
                            screen = Screen.MULTI_ZONE_OPTION
                        )
                    }
                }
            }
            is ActionFetchUserEnteredSpaceLoading -> {
                // Loading only clears the error flag; screen and selection stay as they are.
                newState = state.copy(error = false)
            }
            is ActionFetchUserEnteredSpaceLoaded -> {
                val space = action.value
                // A found space moves to the space availability check; null returns to space entry
                // with SPACE_NOT_FOUND.
                newState = if (space != null) {
                    state.copy(
                        selectedSpace = space,
                        screen = Screen.CHECK_SPACE_AVAILABILITY
                    )
                } else {
                    state.copy(
                        screen = Screen.ENTER_SPACE,
                        errorType = ErrorType.SPACE_NOT_FOUND
                    )
                }
            }
            is ActionFetchZone -> {
                // Clears the nearby zones and their loaded flag, and shows zone entry.
                newState = state.copy(
                        nearbyZones = emptyList(),
                        screen = Screen.ENTER_ZONE,
                        error = false,
                        showZoneEntry = true,
                        nearbyZonesLoaded = false,
                    )
            }
            is NearbyZonesLoadedAction -> {
                val nearbyZones = action.value as List<Zone>
                // While the user is on ENTER_SPACE, nearby zones that arrive do not pull the
                // screen back to zone entry; only the error flag is cleared.
                newState = when (state.screen) {
                    Screen.ENTER_SPACE -> {
                        state.copy(error = false)
                    }
                    else -> {
                        state.copy(
                            nearbyZones = nearbyZones,
                            screen = Screen.ENTER_ZONE,
                            error = false,
                            nearbyZonesLoaded = true
                        )
                    }
                }
            }
            is RecentZonesLoadedAction -> {
                val maybeRecentZones: List<Zone>? = action.value
                // Unlike nearby zones, recent zones always move the screen to ENTER_ZONE, whatever
                // screen is current.
                newState = state.copy(
                    recentZones = (maybeRecentZones as List<Zone>),
                    screen = Screen.ENTER_ZONE,
                    error = false,
                )
            }
            is ErrorAction -> {
                val wrapper = action.error
                // Each failure returns to the entry screen for its step and clears that step's
                // checked flags. Types not listed keep the current screen.
                newState = when (wrapper.type) {
                    ErrorType.ZONE_AVAILABILITY_CHECK_FAILED -> {
                        state.copy(screen = Screen.ENTER_ZONE, errorType = wrapper.type, checkedZoneAvailability = false)
                    }
                    ErrorType.SPACE_AVAILABILITY_CHECK_FAILED -> {
                        state.copy(screen = Screen.ENTER_SPACE, errorType = wrapper.type, checkedSpaceAvailability = false)
                    }
                    ErrorType.FETCH_VEHICLES_FAILED -> {
                        state.copy(screen = Screen.ENTER_ZONE, errorType = wrapper.type, checkedZoneAvailability = false, checkedVehicles = false)
                    }
                    ErrorType.FETCH_SPACES_FAILED -> {
                        state.copy(screen = Screen.ENTER_ZONE, errorType = wrapper.type, checkedZoneAvailability = false, checkedSpaces = false)
                    }
                    ErrorType.FETCH_RATES_FAILED -> {
                        // A status from 500 to 599 counts as a server error. For example, 503 goes
                        // to ENTER_RATE_QUOTE_EXPIRED with serverErrorFetchingRates true, while
                        // 404 on a "single" zone goes back to ENTER_SPACE.
                        val isServerError = wrapper.statusCode in 500..599
                        val previousStep = when {
                            isServerError -> Screen.ENTER_RATE_QUOTE_EXPIRED
                            else -> {
                                // This path needs a selected zone; the !! throws if none is set.
                                val zone = state.selectedZone!!
                                entryStepFor(zone)
                            }
                        }
                        // Clears every checked flag from spaces and vehicles through rates and
                        // sets error, so the flow redoes those steps from the screen chosen above.
                        state.copy(
                            screen = previousStep,
                            error = true,
                            errorType = wrapper.type,
                            checkedSpaces = false,
                            checkedVehicles = false,
                            checkedSpaceAvailability = false,
                            checkedRates = false,
                            serverErrorFetchingRates = isServerError
                        )
                    }
                    ErrorType.FETCH_QUOTE_FAILED -> {
                        // Returns to rate entry and carries the failure message into
                        // errorDescription for display.
                        state.copy(
                            screen = Screen.ENTER_RATE,
                            errorType = wrapper.type,
                            errorDescription = wrapper.message,
                            checkedRates = false,
                            checkedQuote = false
                        )
                    }
                    ErrorType.SPACE_CLOSED -> {
                        state.copy(screen = Screen.ENTER_SPACE, errorType = wrapper.type)
                    }
                    ErrorType.SPACE_NOT_FOUND -> {
                        state.copy(screen = Screen.ENTER_SPACE, errorType = wrapper.type)
                    }
                    ErrorType.ZONE_NOT_FOUND -> {
                        state.copy(screen = Screen.ENTER_ZONE, errorType = wrapper.type)
                    }
                    else -> {
                        // Any other error type only records errorType and keeps the current
                        // screen.
                        state.copy(errorType = wrapper.type)
                    }
                }
            }
            is ZoneInitAction -> {
                // Starts from a fresh default ViewState and keeps only the selected zone, so every
                // earlier choice and flag is dropped. Zone availability is marked as checked.
                newState = ViewState().copy(
                    selectedZone = state.selectedZone,
                    screen = Screen.FETCH_SPACES,
                    checkedZoneAvailability = true
                )
            }
            is ZoneIdleAction -> {
                // Same reset as ZoneInitAction, but moves to the vehicle fetch.
                newState = ViewState().copy(
                    selectedZone = state.selectedZone,
                    screen = Screen.FETCH_VEHICLES,
                    checkedZoneAvailability = true
                )
            }
            is ZoneEmptyAction -> {
                // Returns to the defaults, dropping even the selected zone.
                newState = ViewState()
            }
            is ActionFetchSpacesLoading -> {
                newState = state.copy(checkedSpaces = true)
            }
            is ActionFetchSpacesLoaded -> {
                // Spaces that arrive once the flow has left FETCH_SPACES are ignored, and the
                // state is returned unchanged, unless they grow the list: a further page was saved.
                if (state.screen == Screen.FETCH_SPACES) {
                    val spaces = action.value
                    // A null list stays on FETCH_SPACES but marks spaces as checked.
                    newState = if (spaces != null) {
                        state.copy(
                            spaces = spaces,
                            screen = Screen.ENTER_SPACE,
                            error = false,
                            checkedSpaces = true
                        )
                    } else {
                        state.copy(checkedSpaces = true)
                    }
                } else if (action.value.orEmpty().size > state.spaces.orEmpty().size) {
                    // For example, with 20 spaces shown and 40 arriving, the list is replaced and
                    // both page flags are set. A list of 20 or fewer leaves the state unchanged.
                    newState = state.copy(spaces = action.value, newPageLoaded = true, newPageFound = true)
                }
            }
            is NextSpacePageLoadedAction -> {
                // A page that came is shown with the grown list above; none left means all are shown.
                newState = state.copy(newPageLoaded = true, newPageFound = action.gotPage)
            }
            is RefreshSpacesAction -> {
                // Goes back to FETCH_SPACES with checkedSpaces false, and passes on whether the
                // refresh was forced.
                newState = state.copy(
                    screen = Screen.FETCH_SPACES,
                    error = false,
                    checkedSpaces = false,
                    spacesRefresh = true,
                    forcedSpacesRefresh = action.forced
                )
            }
            is ZoneEntryRequestedAction,
            is ZoneEntryRefreshedAction -> {
                // Both actions only show zone entry; screen and data are untouched.
                newState = state.copy(showZoneEntry = true)
            }
            is ZoneAvailabilityLoadingAction -> {
                newState = state.copy(checkedZoneAvailability = true)
            }
            is ZoneAvailabilityLoadedAction -> {
                val res = action.value
                newState = if (res != null) {
                    // An open zone moves to the fetch step for its type, which needs selectedZone
                    // to be set. For example, an open "single" zone goes to FETCH_SPACES. A closed
                    // zone returns to ENTER_ZONE with ZONE_CLOSED and the checked flag cleared.
                    val nextScreen = if (res.isOpen) fetchStepFor(state.selectedZone!!) else Screen.ENTER_ZONE
                    state.copy(
                        zoneAvailability = res,
                        screen = nextScreen,
                        errorType = if (res.isOpen) ErrorType.NONE else ErrorType.ZONE_CLOSED,
                        checkedZoneAvailability = res.isOpen
                    )
                } else {
                    // A null result only marks availability as checked and keeps the screen.
                    state.copy(checkedZoneAvailability = true)
                }
            }
            is SpaceAvailabilityLoadingAction -> {
                // A new space check also clears checkedRates, so rates are fetched again after it.
                newState = state.copy(checkedSpaceAvailability = true, checkedRates = false)
            }
            is SpaceAvailabilityLoadedAction -> {
                val res = action.value
                newState = if (res != null) {
                    // An open space moves on to fetch rates; a closed one returns to space entry
                    // with SPACE_CLOSED and the checked flag cleared.
                    state.copy(
                        spaceAvailability = res,
                        screen = if (res.isOpen) Screen.FETCH_RATES else Screen.ENTER_SPACE,
                        errorType = if (res.isOpen) ErrorType.NONE else ErrorType.SPACE_CLOSED,
                        checkedSpaceAvailability = res.isOpen
                    )
                } else {
                    state.copy(checkedSpaceAvailability = true)
                }
            }
            is ActionFetchVehiclesLoading,
            is ActionFetchVehiclesLoaded -> {
                // Only the loaded action carries vehicles, so the loading action always takes the
                // else branch.
                val maybeVehicleOptions = (action
                    as? ActionFetchVehiclesLoaded)?.value

                newState = if (maybeVehicleOptions != null) {
                    state.copy(
                        vehicles = maybeVehicleOptions.takeUnless { it.isEmpty() },
                        screen = Screen.ENTER_VEHICLE,
                        checkedVehicles = true
                    )
                } else {
                    state.copy(checkedVehicles = true)
                }
            }
            is ZoneDefaultAction -> {
                // ZoneDefaultAction skips straight to fetching a quote with no rate selected.
                newState = state.copy(screen = Screen.FETCH_QUOTE, checkedQuote = false, rateSelected = false)
            }
            is ZoneNoneAction -> {
                // ZoneNoneAction shows rate entry with rateSelected already true.
                newState = state.copy(screen = Screen.ENTER_RATE, rateSelected = true)
            }
            is PaymentCardFetchedAction -> {
                // A null wallet result counts as having no wallet.
                newState = state.copy(
                    hasWallet = action.value ?: false,
                    screen = Screen.CARD_FETCHED
                )
            }
            is UserPickedSpaceAction -> {
                val space = action.space
                // checkedSpaceAvailability is reset so that the new space's availability check can
                // run.
                newState = state.copy(
                    selectedSpace = space,
                    screen = Screen.CHECK_SPACE_AVAILABILITY,
                    checkedSpaceAvailability = false,
                )
            }
            is ActionFetchRatesLoading,
            is RatesFetchLoadedAction -> {
                // The loaded action's rate takes precedence over the loading action's. A received
                // rate resets rateSelected, so the user picks again.
                val maybeRate = (action as? RatesFetchLoadedAction)?.value
                    ?: (action as? ActionFetchRatesLoading)?.value
                newState = if (maybeRate != null) {
                    state.copy(
                        rate = maybeRate,
                        screen = Screen.ENTER_RATE,
                        checkedRates = true,
                        rateSelected = false,
                    )
                } else {
                    state.copy(checkedRates = true)
                }
            }
            is UserPickedVehicleAction -> {
                // A chosen vehicle leads to a rate fetch, with checkedRates reset so it can run.
                newState = state.copy(
                    selectedVehicle = action.vehicle,
                    screen = Screen.FETCH_RATES,
                    checkedRates = false,
                )
            }
            is QuoteFetchLoadingAction,
            is QuoteFetchLoadedAction -> {
                // The same precedence applies here: the loaded quote wins over the loading one,
                // and either moves to QUOTE_RECEIVED.
                val maybeQuote = (action as? QuoteFetchLoadedAction)?.value
                    ?: (action as? QuoteFetchLoadingAction)?.value
                newState = if (maybeQuote != null) {
                    state.copy(
                        quote = maybeQuote,
                        screen = Screen.QUOTE_RECEIVED,
                        checkedQuote = true,
                    )
                } else {
                    state.copy(checkedQuote = true)
                }
            }
            is ZoneUnavailableInMultizoneAction -> {
                // Drops the chosen zone and returns to zone entry with error set. The single-zone
                // and availability flags are cleared so that both can run again.
                newState = state.copy(
                    selectedZone = null,
                    screen = Screen.ENTER_ZONE,
                    error = true,
                    checkedForSingleZone = false,
                    checkedZoneAvailability = false
                )
            }
        }

        // A loaded page is shown once: only the state its own action made carries newPageLoaded.
        return newState.copy(changeScene = newState.screen != state.screen, newPageLoaded = newState.newPageLoaded &&
                (action is NextSpacePageLoadedAction || action is ActionFetchSpacesLoaded))
    }
}
