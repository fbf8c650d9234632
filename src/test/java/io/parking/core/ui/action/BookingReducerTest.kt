/*
 * Checks the booking reducer as a pure step function. Each test builds a ViewState by hand, feeds
 * one action to reduce, and reads the screen and flags of the state it returns. No Android views
 * or network are involved, so each rule is tested alone: zone lookups, zone and space
 * availability, paging of the space list, rate failures and the quote shown on the payment screen.
 * Some tests chain reduce calls, passing one result in as the next input, to check flags that must
 * last exactly one step.
 */
package io.parking.core.ui.action

import io.parking.core.data.space.Space
import io.parking.core.data.space.SpaceAvailability
import io.parking.core.data.zone.Notification
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.ui.action.ZoneSelectViewModel.Screen
import io.parking.core.ui.action.ZoneSelectViewModel.ViewState
import io.parking.core.ui.action.ZoneSelectViewModel.ViewState.ErrorType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The booking flow's rules: which step follows a zone, space, rate or quote result. */
class BookingReducerTest {
    /**
     * JUnit creates a new test-class instance for every test method, so each test gets its own
     * reducer.
     */
    private val reducer = BookingReducer()

    /**
     * Every zone built here has number "101" and differs only by id and type; the type decides
     * which step follows availability ("space" or "lpn" below).
     */
    private fun zone(id: Long, type: String) = Zone().also { it.id = id; it.type = type; it.number = "101" }

    @Test
    fun zoneNumberResults() {
        val entry = ViewState(screen = Screen.ENTER_ZONE)
        // An empty lookup result is the not-found case: the screen stays ENTER_ZONE and
        // ZONE_NOT_FOUND is set.
        val unknown = reducer.reduce(entry, ActionFetchUserEnteredZoneLoaded(emptyList()))
        assertEquals(Screen.ENTER_ZONE, unknown.screen)
        assertEquals(ErrorType.ZONE_NOT_FOUND, unknown.errorType)
        // the same screen again: the entry (and its error) stays, no scene change
        assertFalse(unknown.changeScene)

        // Exactly one match skips the choice and goes straight to checking that zone's
        // availability, with the zone selected.
        val one = reducer.reduce(entry, ActionFetchUserEnteredZoneLoaded(listOf(zone(1, "space"))))
        assertEquals(Screen.CHECK_ZONE_AVAILABILITY, one.screen)
        assertEquals(1L, one.selectedZone?.id)

        val several = listOf(zone(1, "space"), zone(3, "space"))
        // Two or more matches are kept as the options in their given order, and the scene changes
        // to the choice screen.
        val multi = reducer.reduce(entry, ActionFetchUserEnteredZoneLoaded(several))
        assertEquals(Screen.MULTI_ZONE_OPTION, multi.screen)
        assertEquals(several, multi.multiOptionZones)
        assertTrue(multi.changeScene)
    }

    @Test
    fun zoneAvailabilityLeadsToSpacesVehiclesOrTheClosedError() {
        val notice = Notification("Closed at night", true)
        // Builds the availability-check state for a zone of the given type, then reduces one
        // availability result with the given open flag; every result carries the same notice list.
        fun checked(type: String, open: Boolean) = reducer.reduce(
                ViewState(selectedZone = zone(1, type), screen = Screen.CHECK_ZONE_AVAILABILITY),
                ZoneAvailabilityLoadedAction(ZoneAvailability(1, open, arrayListOf(notice), 0)))

        // When the zone is open, its type picks the next fetch: "space" zones list spaces and
        // "lpn" zones list vehicles.
        assertEquals(Screen.FETCH_SPACES, checked("space", true).screen)
        assertEquals(Screen.FETCH_VEHICLES, checked("lpn", true).screen)
        // A closed zone returns to ENTER_ZONE with ZONE_CLOSED and keeps the availability, so its
        // notifications can be shown; checkedZoneAvailability stays false.
        val closed = checked("space", false)
        assertEquals(Screen.ENTER_ZONE, closed.screen)
        assertEquals(ErrorType.ZONE_CLOSED, closed.errorType)
        assertEquals(listOf(notice), closed.zoneAvailability?.notifications)
        assertFalse(closed.checkedZoneAvailability)
    }

    @Test
    fun spaceResults() {
        val space = Space(10001, 1, null, "7", 0)
        val entry = ViewState(selectedZone = zone(1, "space"), screen = Screen.ENTER_SPACE)
        // A null lookup result means the entered space does not exist in the selected zone.
        val unknown = reducer.reduce(entry, ActionFetchUserEnteredSpaceLoaded(null))
        assertEquals(ErrorType.SPACE_NOT_FOUND, unknown.errorType)

        val checking = ViewState(selectedZone = zone(1, "space"), selectedSpace = space, screen = Screen.CHECK_SPACE_AVAILABILITY)
        // The availability is for the selected space's id. Closed returns to space entry with
        // SPACE_CLOSED; open moves on to rates.
        val closed = reducer.reduce(checking, SpaceAvailabilityLoadedAction(SpaceAvailability(space.id, false, null, 0)))
        assertEquals(Screen.ENTER_SPACE, closed.screen)
        assertEquals(ErrorType.SPACE_CLOSED, closed.errorType)
        val open = reducer.reduce(checking, SpaceAvailabilityLoadedAction(SpaceAvailability(space.id, true, null, 0)))
        assertEquals(Screen.FETCH_RATES, open.screen)

        // spaces loaded without an error open the entry without one
        val loaded = reducer.reduce(ViewState(selectedZone = zone(1, "space"), screen = Screen.FETCH_SPACES), ActionFetchSpacesLoaded(listOf(space)))
        assertEquals(Screen.ENTER_SPACE, loaded.screen)
        assertFalse(loaded.error)
    }

    @Test
    fun furtherSpacePagesAreShownOnce() {
        val first = ViewState(selectedZone = zone(1, "space"), screen = Screen.ENTER_SPACE, spaces = listOf(Space(10001, 1, null, "1", 0)))
        // The new list is the old one plus one space, so the count grows from 1 to 2, which sets
        // both newPageLoaded and newPageFound.
        val grown = reducer.reduce(first, ActionFetchSpacesLoaded(first.spaces!! + Space(10002, 1, null, "2", 0)))
        assertEquals(2, grown.spaces!!.size)
        assertTrue(grown.newPageLoaded && grown.newPageFound)
        // NextSpacePageLoadedAction(false) keeps newPageLoaded set but clears newPageFound.
        val allShown = reducer.reduce(grown, NextSpacePageLoadedAction(false))
        assertTrue(allShown.newPageLoaded)
        assertFalse(allShown.newPageFound)
        // the next state (the next page asked for) does not show the page again
        assertFalse(reducer.reduce(allShown, SpaceInitAction()).newPageLoaded)
    }

    @Test
    fun rateFailuresAndTheQuoteShown() {
        val fetching = ViewState(selectedZone = zone(2, "lpn"), screen = Screen.FETCH_RATES)
        // The same FETCH_RATES_FAILED error leads to different screens depending on its status.
        // With 503 it sets serverErrorFetchingRates and goes to ENTER_RATE_QUOTE_EXPIRED; with 404
        // it goes back to ENTER_VEHICLE.
        val serverError = reducer.reduce(fetching, ErrorAction(ErrorActionWrapper(ErrorType.FETCH_RATES_FAILED, 503)))
        assertEquals(Screen.ENTER_RATE_QUOTE_EXPIRED, serverError.screen)
        assertTrue(serverError.serverErrorFetchingRates)
        val refused = reducer.reduce(fetching, ErrorAction(ErrorActionWrapper(ErrorType.FETCH_RATES_FAILED, 404)))
        assertEquals(Screen.ENTER_VEHICLE, refused.screen)

        // once the payment screen has the quote, the park button asks for a new one
        val shown = reducer.reduce(ViewState(screen = Screen.CARD_FETCHED), ZoneNoneAction())
        assertEquals(Screen.ENTER_RATE, shown.screen)
        assertTrue(shown.showedQuote)
        val parkAgain = reducer.reduce(shown, ZoneDefaultAction())
        assertEquals(Screen.FETCH_QUOTE, parkAgain.screen)
        assertFalse(parkAgain.fetchedQuote)
    }
}
