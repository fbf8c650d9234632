/*
 * Drives a parking booking flow, from picking a zone through space or vehicle, rate and quote to
 * checking for a payment card, as a chain of reduced view states. Each public method either posts
 * a ConsumableEvent to one private MutableLiveData trigger or reduces a state directly. The
 * observe methods wired in init turn each trigger, usually through Transformations.switchMap into
 * a repository call, into an action passed to stateReducer.reduce together with the current
 * viewState. publishViewState then stores the result and pushes it to stateLiveData, the one
 * stream the screen observes. Several lookups dereference the selected zone, rate, space or
 * vehicle with !!, so the earlier steps must have put them in the state before those triggers
 * fire.
 */
package io.parking.core.ui.action

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.rate.Rate
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.space.Space
import io.parking.core.data.space.SpaceAvailability
import io.parking.core.data.space.SpaceRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.ui.login.email.UserPreferences
import io.parking.core.ui.format.ConsumableEvent
import io.parking.core.ui.format.content
import io.parking.core.ui.format.contentIfNotHandled
import io.parking.core.ui.format.currentLanguageTag
import java.util.Locale

/**
 * Both preferences and operatorLoginPreference are UserPreferences; preferences is only read while
 * the fields are initialised, to find a saved zone id, while operatorLoginPreference is kept for
 * getOperatorLogin.
 */
@Suppress("unused")
class ZoneSelectViewModel(
        private val zoneRepository: ZoneRepository,
        private val vehicleRepository: VehicleRepository,
        private val spaceRepository: SpaceRepository,
        private val rateRepository: RateRepository,
        private val quoteRepository: QuoteRepository,
        private val operatorLoginPreference: UserPreferences,
        private val sessionRepository: SessionRepository,
        preferences: UserPreferences,
        private val userSettingsProvider: UserSettingsProvider,
        private val userRepository: UserRepository,
        private val cardRepository: CardRepository,
        walletRepository: WalletRepository) : ViewModel() {

    /**
     * This class tracks the state of the booking screen
     */
    data class ViewState(
            val nearbyZones: List<Zone>? = null, // short list of nearby zones near user's location
            val recentZones: List<Zone>? = null, // short list of recent zones
            val multiOptionZones: List<Zone>? = null, // used to display multiple choices of zones
            val selectedZone: Zone? = null,
            val spaces: List<Space>? = null,
            val vehicles: List<Vehicle>? = null,
            val selectedSpace: Space? = null,
            val selectedVehicle: Vehicle? = null,
            val rate: Rate? = null,
            val spaceAvailability: SpaceAvailability? = null,
            val zoneAvailability: ZoneAvailability? = null,
            val quote: Quote? = null,
            val hasCard: Boolean = false,
            val hasWallet: Boolean = false,
            val screen: Screen = Screen.LOAD_ZONE_CONFIGURATION, // the screen to show
            val changeScene: Boolean = true,
            val error: Boolean = false, // an error is shown
            val nearbyZonesLoaded: Boolean = false, // nearby zones were found from the user's location
            val spacesRefresh: Boolean = false,
            val forcedSpacesRefresh: Boolean = false,
            val errorType: ErrorType? = ErrorType.NONE,
            val errorDescription: String? = null,
            val checkedForSingleZone: Boolean = false,
            val checkedZoneAvailability: Boolean = false,
            val checkedSpaces: Boolean = false,
            val checkedVehicles: Boolean = false,
            val checkedSpaceAvailability: Boolean = false,
            val checkedRates: Boolean = false,
            val checkedQuote: Boolean = false,
            val showZoneEntry: Boolean = false,
            val rateSelected: Boolean = false, // indicates that the quote fetched in this viewstate was shown to the user
            val serverErrorFetchingRates: Boolean = false, // indicates that the rates call failed due a server error
            val nearbyZonesEnabled: Boolean = true, // flag indicating if fetching nearby zones is enabled
            val newPageLoaded: Boolean = false, // set to true when a new page is loaded on space picker paged list
            val newPageFound: Boolean = false) { // set to true when a new page is found and available to load on space picker paged list
        // The fields under the names the screen reads them
        val fetchedSpaces get() = checkedSpaces
        // These aliases are declared in the class body, so equals, hashCode, toString and copy
        // ignore them; each one reads its backing constructor field on every access and can't be
        // set on its own.
        val fetchedVehicles get() = checkedVehicles
        val fetchedRates get() = checkedRates
        val fetchedQuote get() = checkedQuote
        val fetchedZoneSuggestions get() = showZoneEntry
        val showedQuote get() = rateSelected
        val locationEnabled get() = nearbyZonesLoaded
        val zoneRequested get() = checkedForSingleZone

        // Every failing repository result maps to exactly one of these values through ErrorAction;
        // NONE is the default and is what clearError publishes to drop the current error.
        enum class ErrorType {
            NEARBY_ZONES_UNAVAILABLE,
            RECENT_ZONES_UNAVAILABLE,
            SINGLE_ZONE_NOT_FOUND,
            ZONE_CLOSED,
            ZONE_NOT_FOUND,
            SPACE_CLOSED,
            SPACE_NOT_FOUND,
            ZONE_AVAILABILITY_CHECK_FAILED,
            SPACE_AVAILABILITY_CHECK_FAILED,
            FETCH_VEHICLES_FAILED,
            FETCH_SPACES_FAILED,
            FETCH_RATES_FAILED,
            FETCH_QUOTE_FAILED,
            FETCH_SPACE_NEXT_PAGE_FAILED,
            NONE
        }
    }

    /**
     * A new ViewState starts on LOAD_ZONE_CONFIGURATION; the value of screen afterwards comes from
     * whatever each reduced action returns.
     */
    enum class Screen {
        LOAD_ZONE_CONFIGURATION,
        ENTER_ZONE,
        MULTI_ZONE_OPTION,
        CHECK_ZONE_AVAILABILITY,
        FETCH_SPACES,
        FETCH_VEHICLES,
        ENTER_SPACE,
        CHECK_SPACE_AVAILABILITY,
        ENTER_VEHICLE,
        FETCH_RATES,
        ENTER_RATE,
        ENTER_RATE_QUOTE_EXPIRED,
        FETCH_QUOTE,
        QUOTE_RECEIVED,
        CARD_FETCHED, // Shows if the user has a payment card
        WALLET_FETCHED // Shows if the user has a payment provider wallet
    }

    /**
     * Every repository stream and trigger is added as a source of this mediator, so those sources
     * only deliver while the screen holds an active observer on it.
     */
    private val stateLiveData: MediatorLiveData<ViewState> = MediatorLiveData()
    /**
     * Holds the last published state so handlers can read it synchronously; it always equals
     * stateLiveData.value, because publishViewState sets both together.
     */
    private var viewState = ViewState()
    /**
     * Every state change goes through reduce(currentState, action), which returns the next state;
     * nothing else builds a ViewState except the default in init.
     */
    private val stateReducer = BookingReducer()

    // Used to trigger location change
    private val locationTrigger = MutableLiveData<ConsumableEvent<Location?>>()
    /**
     * All triggers are written with value rather than postValue, so the public methods that set
     * them have to be called on the main thread.
     */
    private val sessionsTrigger = MutableLiveData<ConsumableEvent<Any?>>()
    private val zoneNumberTrigger = MutableLiveData<ConsumableEvent<String?>>()
    private val zoneIdTrigger = MutableLiveData<ConsumableEvent<Long?>>()
    private val zoneSelectionTrigger = MutableLiveData<ConsumableEvent<Zone?>>()
    private val zoneAvailabilityTrigger = MutableLiveData<ConsumableEvent<Zone?>>()
    private val resetTrigger = MutableLiveData<ConsumableEvent<Any?>>()
    private val fetchSpacesTrigger = MutableLiveData<ConsumableEvent<Long?>>()
    private val fetchVehiclesTrigger = MutableLiveData<ConsumableEvent<Any?>>()
    private val spaceNumberTrigger = MutableLiveData<ConsumableEvent<String?>>()
    private val spaceCheckTrigger = MutableLiveData<ConsumableEvent<Space?>>()
    private val spaceSelectionTrigger = MutableLiveData<ConsumableEvent<Space?>>()
    private val vehicleSelectionTrigger = MutableLiveData<ConsumableEvent<Vehicle?>>()
    private val rateFetchTrigger = MutableLiveData<ConsumableEvent<Any?>>()
    private val quoteTrigger = MutableLiveData<ConsumableEvent<Long?>>()
    private val zoneAvailabilityResetTrigger = MutableLiveData<ConsumableEvent<Any?>>()
    private val checkSingleZoneTrigger = MutableLiveData<ConsumableEvent<Any?>>()
    private val fetchedVehiclesResetTrigger = MutableLiveData<ConsumableEvent<Any?>>()
    private val spaceCheckResetTrigger = MutableLiveData<ConsumableEvent<Any?>>()
    private val fetchedRatesResetTrigger = MutableLiveData<ConsumableEvent<Any?>>()
    private val nextPageTrigger = MutableLiveData<ConsumableEvent<Any?>>()

    /**
     * getSavedZoneId is read only once, at construction, so a zone saved later is not picked up by
     * this instance.
     */
    private val hasSavedZone = preferences.getSavedZoneId() != null
    /**
     * Falls back to 0L when there is no saved zone; selectZoneId only uses this value when
     * hasSavedZone is true, so the 0L never reaches the repository.
     */
    private val savedZoneId = preferences.getSavedZoneId()?.toLong() ?: 0L

    /**
     * The default state is published before any source is added, so an observer gets a full
     * ViewState even before the first trigger fires.
     */
    init {
        // set default state
        publishViewState(ViewState())
        observeNearbyZones()
        observeRecentZones()
        observeZoneByNumber()
        observeZoneSelection()
        observeZoneAvailability()
        observeReset()
        observeZone()
        observeSpaces()
        observeSpace()
        observeSpaceAvailability()
        observeSpaceSelection()
        observeNextPage()
        observeVehicles()
        observeVehicleSelection()
        observeZoneAvailabilityReset()
        observeQuote()
        observeSpaceCheckReset()
        observeFetchedVehiclesReset()
        observeFetchedRatesReset()
        observeRates()
        observeCheckSingleZone()
    }

    // Lifecycle handlers

    private fun observeZoneByNumber() {
        // Returning null from switchMap, as happens when the event was already handled, drops the
        // previous lookup without emitting anything, so an old result is not replayed.
        val zone = Transformations.switchMap(zoneNumberTrigger) { event ->
            event.contentIfNotHandled?.let { zoneNumber ->
                zoneRepository.getZoneByNumber(zoneNumber)
            }
        }

        // Every repository stream here follows the same mapping: LOADING and SUCCESS pass the
        // resource data to matching actions, while ERROR becomes an ErrorAction with the error
        // type for that step.
        stateLiveData.addSource(zone) {
            publishViewState(
                    when (it.status) {
                        Status.LOADING -> stateReducer.reduce(viewState, ActionFetchUserEnteredZoneLoading(it.data))
                        Status.SUCCESS -> stateReducer.reduce(viewState, ActionFetchUserEnteredZoneLoaded(it.data))
                        Status.ERROR -> stateReducer.reduce(viewState, ErrorAction(ErrorActionWrapper(ViewState.ErrorType.ZONE_NOT_FOUND)))
                    })
        }
    }

    /**
     * Reached through refreshSpaces; the event itself is ignored, and every new value of the
     * trigger reduces a ZoneNoneAction.
     */
    private fun observeCheckSingleZone() {
        stateLiveData.addSource(checkSingleZoneTrigger) {
            publishViewState(stateReducer.reduce(viewState, ZoneNoneAction()))
        }
    }

    private fun observeSpaceSelection() {
        // This handler and the vehicle one read event.content, while the zone, reset and lookup
        // handlers read contentIfNotHandled.
        stateLiveData.addSource(spaceSelectionTrigger) { event ->
            event?.content?.let { space ->
                publishViewState(stateReducer.reduce(viewState, UserPickedSpaceAction(space)))
            }
        }
    }

    private fun observeVehicleSelection() {
        stateLiveData.addSource(vehicleSelectionTrigger) { event ->
            event?.content?.let { vehicle ->
                publishViewState(stateReducer.reduce(viewState, UserPickedVehicleAction(vehicle)))
            }
        }
    }

    private fun observeZoneSelection() {
        // A null event or a null zone publishes nothing.
        stateLiveData.addSource(zoneSelectionTrigger) { event ->
            event?.contentIfNotHandled?.let { zone ->
                publishViewState(stateReducer.reduce(viewState, UserPickedZoneAction(zone)))
            }
        }
    }

    private fun observeZoneAvailabilityReset() {
        // Posted by resetZoneAvailability; every new value of the trigger reduces
        // ZoneDefaultAction, whatever the event holds.
        stateLiveData.addSource(zoneAvailabilityResetTrigger) {
            publishViewState(stateReducer.reduce(viewState, ZoneDefaultAction()))
        }
    }

    private fun observeReset() {
        // Posted by reset(); the action is reduced only when contentIfNotHandled yields a value.
        stateLiveData.addSource(resetTrigger) { event ->
            event?.contentIfNotHandled?.let {
                publishViewState(stateReducer.reduce(viewState, ZoneUnavailableInMultizoneAction()))
            }
        }
    }

    private fun observeSpaceCheckReset() {
        // Posted by resetCheckedSpaceAvailability and resetSelectedSpace; each new value reduces
        // ZoneInitAction.
        stateLiveData.addSource(spaceCheckResetTrigger) {
            publishViewState(stateReducer.reduce(viewState, ZoneInitAction()))
        }
    }

    private fun observeFetchedVehiclesReset() {
        // resetFetchedVehicles posts to fetchedVehiclesResetTrigger, and this is its only
        // listener.
        stateLiveData.addSource(fetchedVehiclesResetTrigger) {
            publishViewState(stateReducer.reduce(viewState, ZoneEmptyAction()))
        }
    }

    private fun observeFetchedRatesReset() {
        // Posted by resetFetchedRates; each new value reduces ZoneIdleAction.
        stateLiveData.addSource(fetchedRatesResetTrigger) {
            publishViewState(stateReducer.reduce(viewState, ZoneIdleAction()))
        }
    }

    // state management functions

    private fun publishViewState(state: ViewState) {
        // viewState is set before the LiveData value because setValue notifies observers
        // synchronously; an observer that calls back into this class then reduces from the state
        // it was just given.
        viewState = state
        stateLiveData.value = state
    }

    private fun observeSpaceAvailability() {
        val spaceAvailability = Transformations.switchMap(spaceCheckTrigger) { event ->
            event?.contentIfNotHandled?.let {
                // Needs a selected zone in the state before checkSpaceAvailability is called,
                // because the !! throws inside the switchMap otherwise; the current language tag
                // is passed along with both ids.
                spaceRepository.getSpaceAvailability(viewState.selectedZone!!.id, it.id, currentLanguageTag)
            }
        }

        stateLiveData.addSource(spaceAvailability) {
            publishViewState(
                    when (it.status) {
                        Status.LOADING -> stateReducer.reduce(viewState, SpaceAvailabilityLoadingAction(it.data))
                        Status.SUCCESS -> stateReducer.reduce(viewState, SpaceAvailabilityLoadedAction(it.data))
                        Status.ERROR -> stateReducer.reduce(viewState, ErrorAction(ErrorActionWrapper(ViewState.ErrorType.SPACE_AVAILABILITY_CHECK_FAILED)))
                    })
        }
    }

    private fun observeZoneAvailability() {
        // The lookup is by the zone's id only; the rest of the Zone passed to
        // checkZoneAvailability is not used.
        val zoneAvailabilityCheck = Transformations.switchMap(zoneAvailabilityTrigger) { event ->
            event?.contentIfNotHandled?.let { zoneRepository.getZoneAvailability(it.id) }
        }

        stateLiveData.addSource(zoneAvailabilityCheck) {
            publishViewState(
                    when (it.status) {
                        Status.LOADING -> stateReducer.reduce(viewState, ZoneAvailabilityLoadingAction(it.data))
                        Status.SUCCESS -> stateReducer.reduce(viewState, ZoneAvailabilityLoadedAction(it.data))
                        Status.ERROR -> stateReducer.reduce(viewState, ErrorAction(ErrorActionWrapper(ViewState.ErrorType.ZONE_AVAILABILITY_CHECK_FAILED)))
                    })
        }
    }

    private fun observeZone() {
        // Fed by selectZoneId with either the given id or the saved one; a failure is reported as
        // SINGLE_ZONE_NOT_FOUND.
        val zone = Transformations.switchMap(zoneIdTrigger) { event ->
            event?.contentIfNotHandled?.let { zoneRepository.getZoneById(it) }
        }

        stateLiveData.addSource(zone) {
            publishViewState(when (it.status) {
                Status.LOADING -> stateReducer.reduce(viewState, ActionFetchSingleZoneLoading(it.data))
                Status.SUCCESS -> stateReducer.reduce(viewState, ActionFetchSingleZoneLoaded(it.data))
                Status.ERROR -> stateReducer.reduce(viewState, ErrorAction(ErrorActionWrapper(ViewState.ErrorType.SINGLE_ZONE_NOT_FOUND)))
            })
        }
    }

    // Yield a list of spaces for a zone
    private fun observeSpaces() {
        // Only reached for zones without alphanumeric spaces, since fetchSpaces handles those
        // itself; the trigger carries the zone id.
        val spaces = Transformations.switchMap(fetchSpacesTrigger) { event ->
            event?.contentIfNotHandled?.let {
                spaceRepository.getSpaces(it)
            }
        }

        stateLiveData.addSource(spaces) {
            publishViewState(
                    when (it.status) {
                        Status.LOADING -> stateReducer.reduce(viewState, ActionFetchSpacesLoading(it.data))
                        Status.SUCCESS -> stateReducer.reduce(viewState, ActionFetchSpacesLoaded(it.data))
                        Status.ERROR -> stateReducer.reduce(viewState, ErrorAction(ErrorActionWrapper(ViewState.ErrorType.FETCH_SPACES_FAILED)))
                    })
        }
    }

    private fun observeSpace() {
        // The typed number is upper-cased with Locale.ROOT, so "a12b" is sent as "A12B" whatever
        // the device locale is; this also needs a selected zone in the state.
        val space = Transformations.switchMap(spaceNumberTrigger) { event ->
            event?.contentIfNotHandled?.let { spaceNumber ->
                spaceRepository.getSpaceByNumber(viewState.selectedZone!!.id, spaceNumber.toUpperCase(Locale.ROOT))
            }
        }

        stateLiveData.addSource(space) {
            publishViewState(
                    when (it.status) {
                        Status.LOADING -> stateReducer.reduce(viewState, ActionFetchUserEnteredSpaceLoading(it.data))
                        Status.SUCCESS -> stateReducer.reduce(viewState, ActionFetchUserEnteredSpaceLoaded(it.data))
                        Status.ERROR -> stateReducer.reduce(viewState, ErrorAction(ErrorActionWrapper(ViewState.ErrorType.SPACE_NOT_FOUND)))
                    })
        }
    }

    // Yield the zones of the recent parking sessions
    private fun observeRecentZones() {
        // The trigger value is ignored: every refreshSessions call reloads all sessions.
        val sessionList = Transformations.switchMap(sessionsTrigger) {
            sessionRepository.getAll()
        }

        // Second stage of the chain: each emission of the session list, loading ones included,
        // starts a new recent-zones lookup and drops the previous one.
        val zonesList = Transformations.switchMap(sessionList) {
            sessionRepository.getRecentZones(it)
        }

        stateLiveData.addSource(zonesList) {
            publishViewState(
                    when (it.status) {
                        Status.LOADING -> stateReducer.reduce(viewState, RecentZonesLoadingAction(it.data))
                        Status.SUCCESS -> stateReducer.reduce(viewState, RecentZonesLoadedAction(it.data))
                        Status.ERROR -> stateReducer.reduce(viewState, ErrorAction(ErrorActionWrapper(ViewState.ErrorType.RECENT_ZONES_UNAVAILABLE)))
                    })
        }
    }

    private fun observeNearbyZones() {
        // A null location takes the first branch: ActionFetchZone is reduced straight away and
        // null is returned, so no nearby lookup runs and no nearby-zone action follows. The event
        // is read with a plain dot, since both setters always wrap the location in a new
        // ConsumableEvent.
        val zonesList = Transformations.switchMap(locationTrigger) { event ->
            if (event.content == null) {
                publishViewState(stateReducer.reduce(viewState, ActionFetchZone()))
                null
            } else {
                // For a real location, contentIfNotHandled makes the lookup run once per event.
                event.contentIfNotHandled?.let { zoneRepository.getNearbyZones(it) }
            }
        }

        stateLiveData.addSource(zonesList) {
            publishViewState(
                    when (it.status) {
                        Status.LOADING -> stateReducer.reduce(viewState, NearbyZonesLoadingAction(it.data))
                        Status.SUCCESS -> stateReducer.reduce(viewState, NearbyZonesLoadedAction(it.data))
                        Status.ERROR -> stateReducer.reduce(viewState, ErrorAction(ErrorActionWrapper(ViewState.ErrorType.NEARBY_ZONES_UNAVAILABLE)))
                    })
        }
    }

    private fun observeVehicles() {
        // The event is neither read nor consumed, so the Zone that fetchVehicles puts in it makes
        // no difference; each new value reloads all of the user's vehicles.
        val vehicles = Transformations.switchMap(fetchVehiclesTrigger) { _ ->
            vehicleRepository.getAll()
        }

        stateLiveData.addSource(vehicles) {
            publishViewState(
                    when (it.status) {
                        Status.LOADING -> stateReducer.reduce(viewState, ActionFetchVehiclesLoading(it.data))
                        Status.SUCCESS -> stateReducer.reduce(viewState, ActionFetchVehiclesLoaded(it.data))
                        Status.ERROR -> stateReducer.reduce(viewState, ErrorAction(ErrorActionWrapper(ViewState.ErrorType.FETCH_VEHICLES_FAILED)))
                    })
        }
    }

    private fun observeNextPage() {
        val nextPage = Transformations.switchMap(nextPageTrigger) {
            // Reads the selected zone from stateLiveData.value rather than viewState; the two
            // always hold the same state, and both need a selected zone before resetNextPage is
            // called.
            spaceRepository.nextPage(stateLiveData.value!!.selectedZone!!.id)
        }

        stateLiveData.addSource(nextPage) {
            // Unlike the other handlers, this one accepts a null resource: null and ERROR both
            // fall into the else branch and report FETCH_SPACE_NEXT_PAGE_FAILED, while a SUCCESS
            // must carry data because of the !!.
            when (it?.status) {
                Status.LOADING -> publishViewState(stateReducer.reduce(viewState, SpaceInitAction()))
                Status.SUCCESS -> publishViewState(stateReducer.reduce(viewState, NextSpacePageLoadedAction(it.data!!)))
                else -> publishViewState(stateReducer.reduce(viewState, ErrorAction(ErrorActionWrapper(ViewState.ErrorType.FETCH_SPACE_NEXT_PAGE_FAILED))))
            }
        }
    }

    private fun observeQuote() {
        val quote = Transformations.switchMap(quoteTrigger) { event ->
            event?.contentIfNotHandled?.let {
                // The quote needs a fetched rate (its createdAt is sent) and a selected zone; the
                // vehicle and space ids are optional and go as null when nothing is selected.
                quoteRepository.requestQuote(viewState.rate!!.createdAt, it,
                        viewState.selectedZone!!.id,
                        viewState.selectedVehicle?.id,
                        viewState.selectedSpace?.id)
            }

        }

        stateLiveData.addSource(quote) {
            publishViewState(
                    when (it.status) {
                        Status.LOADING -> stateReducer.reduce(viewState, QuoteFetchLoadingAction(it.data))
                        Status.SUCCESS -> stateReducer.reduce(viewState, QuoteFetchLoadedAction(it.data))
                        // Unlike the other errors, the quote failure also carries the resource's
                        // message, so the screen can show it.
                        Status.ERROR -> stateReducer.reduce(viewState, ErrorAction(ErrorActionWrapper(ViewState.ErrorType.FETCH_QUOTE_FAILED, message = it.message)))
                    })
        }
    }

    private fun observeRates() {
        // The trigger value is ignored, so each resetRateFetch call requests the rate again from
        // the current selection.
        val rate = Transformations.switchMap(rateFetchTrigger) {
            val zone = viewState.selectedZone!!
            // A zone whose type is "lpn" is priced per vehicle, any other type per space. For
            // example, an "lpn" zone 5 with selected vehicle 7 calls getRateForZone(5, VEHICLE,
            // 7), and the matching vehicle or space selection must exist or the !! throws.
            val type = if (zone.type == "lpn") Rate.Type.VEHICLE else Rate.Type.SPACE
            val id = if (zone.type == "lpn") viewState.selectedVehicle!!.id else viewState.selectedSpace!!.id
            rateRepository.getRateForZone(zone.id, type, id)
        }

        stateLiveData.addSource(rate) {
            publishViewState(
                    when (it.status) {
                        Status.LOADING -> stateReducer.reduce(viewState, ActionFetchRatesLoading(it.data))
                        Status.SUCCESS -> stateReducer.reduce(viewState, RatesFetchLoadedAction(it.data))
                        Status.ERROR -> {
                            // The error code is passed on when there is one and 0 otherwise, so
                            // the reducer can tell failure causes apart.
                            stateReducer.reduce(viewState, ErrorAction(ErrorActionWrapper(ViewState.ErrorType.FETCH_RATES_FAILED, it.error?.code ?: 0)))
                        }
                    })
        }
    }

    /**
     * Adds a fresh card source on each call and detaches it after the first non-loading result.
     * ERROR is treated like SUCCESS, so a failed load with no data reduces to hasPaymentCard
     * false, and a card list with at least one entry gives true.
     */
    fun fetchCards() {
        val cards = cardRepository.getAll()
        stateLiveData.addSource(cards) {
            // A null resource returns before removeSource, so the source stays attached and the
            // next emission is still handled.
            if (it == null) return@addSource
            when (it.status) {
                Status.LOADING -> return@addSource
                Status.SUCCESS, Status.ERROR -> {
                    val hasPaymentCard = !it.data.isNullOrEmpty()
                    publishViewState(stateReducer.reduce(viewState, PaymentCardFetchedAction(hasPaymentCard)))
                }
            }
            stateLiveData.removeSource(cards)
        }
    }

    // Some APIs of view model

    fun resetCheckedSpaceAvailability() {
        spaceCheckResetTrigger.value = ConsumableEvent(Unit)
    }

    fun resetFetchedRates() {
        fetchedRatesResetTrigger.value = ConsumableEvent(Unit)
    }

    fun resetFetchedVehicles() {
        fetchedVehiclesResetTrigger.value = ConsumableEvent(Unit)
    }

    /**
     * 0L means no zone was passed: for example, selectZoneId(0) loads the saved zone when there is
     * one and does nothing otherwise, while selectZoneId(12) always loads zone 12.
     */
    fun selectZoneId(zoneId: Long) {
        // if a zone is passed, use it, if not check if there is a saved zone, if there is, use it
        if (zoneId != 0L) {
            zoneIdTrigger.value = ConsumableEvent(zoneId)
        } else if (hasSavedZone) {
            zoneIdTrigger.value = ConsumableEvent(savedZoneId)
        }
    }

    fun checkSpaceAvailability(space: Space) {
        spaceCheckTrigger.value = ConsumableEvent(space)
    }

    fun checkZoneAvailability(zone: Zone) {
        zoneAvailabilityTrigger.value = ConsumableEvent(zone)
    }

    fun fetchQuote(durationMinutes: Long) {
        quoteTrigger.value = ConsumableEvent(durationMinutes)
    }

    fun resetRateFetch() {
        rateFetchTrigger.value = ConsumableEvent(Unit)
    }

    fun fetchSpaces(zone: Zone) {
        // For zones with alphanumeric spaces no space list is requested: an empty list is reduced
        // at once as if it had loaded, and specific spaces are then found by number through
        // searchSpaceNumber.
        if (zone.settings.alphaNumericSpacesEnabled) {
            publishViewState(stateReducer.reduce(viewState, ActionFetchSpacesLoaded(emptyList())))
        } else {
            fetchSpacesTrigger.value = ConsumableEvent(zone.id)
        }
    }

    fun fetchVehicles(zone: Zone) {
        fetchVehiclesTrigger.value = ConsumableEvent(zone)
    }

    //region Exposed functions

    fun getOperatorLogin(context: Context): String {
        // The Context is passed through to the preference, which resolves the operator login from
        // it.
        return operatorLoginPreference.getOperatorLogin(context)
    }

    fun isZonePreselected() : Boolean = hasSavedZone

    /**
     * Returns the MediatorLiveData itself, so a caller gets the mutable type.
     */
    fun getViewStateLiveData() = stateLiveData

    fun getUserIdLiveData() = userRepository.getUserIdLiveData()

    fun resetNextPage() {
        nextPageTrigger.value = ConsumableEvent(Unit)
    }

    fun refreshSessions() {
        sessionsTrigger.value = ConsumableEvent(Unit)
    }

    fun clearError() {
        publishViewState(stateReducer.reduce(viewState, ErrorAction(ErrorActionWrapper(ViewState.ErrorType.NONE))))
    }

    fun updateLocation(location: Location) {
        locationTrigger.value = ConsumableEvent(location)
    }

    /**
     * Returns true only on the first call for a given user, and records that call: for user 42 the
     * first call gives true and marks the hint, and every later call gives false.
     */
    fun markRatePickerHintShown(userId: Long): Boolean {
        var shown = false
        if (!userSettingsProvider.getRatePickerHintShown(userId)) {
            userSettingsProvider.setRatePickerHintShown(userId)
            shown = true
        }
        return shown
    }

    fun updateSceneChange(changeScene: Boolean) {
        // The flag is forwarded unchanged inside ActionLocationPermissionUpdated; the reducer
        // decides how it affects the state.
        publishViewState(stateReducer.reduce(viewState, ActionLocationPermissionUpdated(changeScene)))
    }

    fun searchSpaceNumber(space: String) {
        spaceNumberTrigger.value = ConsumableEvent(space)
    }

    fun searchZoneNumber(number: String) {
        zoneNumberTrigger.value = ConsumableEvent(number)
    }

    fun refreshSpaces() {
        // Despite the name, this posts checkSingleZoneTrigger, which reduces ZoneNoneAction; it
        // does not post fetchSpacesTrigger.
        checkSingleZoneTrigger.value = ConsumableEvent(Unit)
    }

    fun selectSpace(space: Space) {
        spaceSelectionTrigger.value = ConsumableEvent(space)
    }

    fun selectVehicle(vehicle: Vehicle) {
        vehicleSelectionTrigger.value = ConsumableEvent(vehicle)
    }

    fun selectZone(zone: Zone) {
        zoneSelectionTrigger.value = ConsumableEvent(zone)
    }

    fun resetZoneAvailability() {
        zoneAvailabilityResetTrigger.value = ConsumableEvent(Unit)
    }

    fun reset() {
        resetTrigger.value = ConsumableEvent(Unit)
    }
    //endregion

    //region Calls of the create-session screen and its listeners

    val viewStateLiveData: LiveData<ViewState>
        /**
         * The getter is renamed on the JVM because its default name, getViewStateLiveData, would
         * clash with the function of that name declared above.
         */
        @JvmName("viewStateLiveDataValue") get() = stateLiveData

    fun hasSavedZone() = isZonePreselected()

    /** Loads the zone suggestions: nearby zones come with the location, recent ones from the sessions. */
    fun fetchNearbyZones() {
        // The entry request is reduced before the session reload starts, so it is already in the
        // state when a recent-zones result is reduced, even one that arrives synchronously.
        publishViewState(stateReducer.reduce(viewState, ZoneEntryRequestedAction()))
        refreshSessions()
    }

    /** A null location (none allowed or found) leaves the nearby zones empty. */
    fun onLocationUpdated(location: Location?) {
        // A null location reduces ActionFetchZone inside observeNearbyZones and starts no
        // nearby-zone lookup.
        locationTrigger.value = ConsumableEvent(location)
    }

    fun onNoNearbyZonesSelected(text: String?) {
        // The text argument is not used; every call reduces the same ZoneEntryRefreshedAction.
        publishViewState(stateReducer.reduce(viewState, ZoneEntryRefreshedAction()))
    }

    /**
     * Posts the same trigger as resetCheckedSpaceAvailability, so it reduces ZoneInitAction and
     * does not clear a selected space directly.
     */
    fun resetSelectedSpace() = resetCheckedSpaceAvailability()

    /** The user whose rate picker hint is shown once. */
    fun observeDuration() = getUserIdLiveData()

    /**
     * Only checks for a saved card through fetchCards; the wallet repository passed to the
     * constructor takes no part in this.
     */
    fun startPaymentFlow() = fetchCards()
    //endregion
}
