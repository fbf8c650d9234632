/*
 * Drives the quick-park screen by merging repository LiveData streams into one MediatorLiveData of
 * ViewState. Those streams are app settings, active sessions, all sessions, the saved zone, its
 * availability, and one quote stream per request. Each source callback turns a Resource into an
 * action and runs it through SessionReducer against currentState. updateState then stores the
 * result and posts it. Settings are observed from construction. The screen calls observeZone and
 * observeSessions to attach the other sources, and each requestQuickParkQuote call adds a
 * self-removing quote source.
 */
package io.parking.core.ui.quickpark

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.appconfig.AppSettings
import io.parking.core.appconfig.AppSettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.CalculationOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.ui.login.email.UserPreferences
import io.parking.core.utils.NtpClock
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

class QuickParkViewModel(
    sessionRepo: SessionRepository,
    private val quoteRepository: QuoteRepository,
    private val preferences: UserPreferences,
    zoneRepository: ZoneRepository,
    private val settingsRepo: AppSettingsRepository
) : ViewModel() {
    /**
     * This is the UI's single output; as a mediator it only receives from its sources while it has
     * an active observer.
     */
    val viewState = MediatorLiveData<ViewState>()
    /**
     * The reducer reads this copy rather than viewState.value, because postValue updates the value
     * later on the main thread and a read right after a post would be stale.
     */
    private var currentState: ViewState = ViewState()
    private val activeSessions: LiveData<Resource<List<Session>>> = sessionRepo.getActiveSessionsAsLiveData()
    private val quickSessions: LiveData<Resource<List<Session>>> = sessionRepo.all
    private val reducer = SessionReducer()

    /**
     * Kotlin runs initializers in declaration order, so this runs before the zone fields below.
     * observeSettings only needs settingsRepo, reducer and currentState, which are already set.
     */
    init {
        observeSettings()
    }

    /**
     * This is parsed once per instance, so a zone chosen later is not seen here. With no saved
     * zone it falls back to 0, and a non-numeric saved id throws NumberFormatException.
     */
    private val zoneId: Long = preferences.selectedZoneId.let { if (it != null) java.lang.Long.parseLong(it) else 0 }
    fun hasSavedZone(): Boolean = preferences.selectedZoneId != null
    private val smsEnabled: Boolean = preferences.smsEnabled
    fun getDefaultString(): String = preferences.getDefaultStringValue()
    /**
     * Both zone streams are requested at construction for zoneId, even 0, but are only observed
     * after observeZone.
     */
    private val zoneAvailabilityData: LiveData<Resource<ZoneAvailability>> = zoneRepository.getZoneAvailability(zoneId)
    private val zoneData: LiveData<Resource<Zone>> = zoneRepository.getZoneById(zoneId)

    data class ViewState(
        val activeSessions: List<Session> = ArrayList(),
        val activeSessionsLoading: Boolean = false,
        val quickSessions: List<Session> = ArrayList(),
        val quickSessionsLoading: Boolean = false,
        val quoteId: Long? = null,
        val zoneName: String? = null,
        val zoneNumber: String? = null,
        val spaceOrLPN: String? = null,
        val smsEnabled: Boolean? = false,
        val errorType: ErrorType = ErrorType.NONE,
        val zone: Zone? = null,
        val zoneAvailability: ZoneAvailability? = null,
        val serverErrorMessage: String? = null,
        val appSettings: AppSettings? = null

    ) {
        val isActiveSessionsLoading get() = activeSessionsLoading
        val isQuickSessionsLoading get() = quickSessionsLoading

        enum class ErrorType {
            QUOTE_REQUEST,
            QUICK_PARK_UNAVAILABLE,
            SESSIONS_UNAVAILABLE,
            SINGLE_ZONE_CLOSED,
            NONE,
            ZONE_REQUEST
        }
    }

    private fun observeSettings() {
        // LOADING is ignored and a resource with null data is dropped, so both SUCCESS and ERROR
        // apply any settings they carry.
        viewState.addSource(settingsRepo.loadSettings(true)) {
            when (it.status) {
                Status.LOADING -> Unit
                else -> it.data?.let { settings ->
                    val newState = reducer.reduce(currentState, ActionAppSettingsLoaded(settings))
                    updateState(newState)
                }
            }
        }
    }

    /**
     * The quote starts at NtpClock.now() and uses the QuickPark calculation option.
     */
    private fun requestQuote(zoneId: Long, vehicleId: Long?, durationMinutes: Long): LiveData<Resource<Quote>> {
        return quoteRepository.requestQuote(
                NtpClock.now(), durationMinutes, zoneId, vehicleId, null,
                calculationOption = CalculationOption.QuickPark)
    }

    /**
     * currentState is updated synchronously so the next reduce builds on it. postValue allows
     * calls from any thread, but rapid posts may be merged into the last one.
     */
    private fun updateState(state: ViewState) {
        currentState = state
        viewState.postValue(state)
    }

    override fun onCleared() {
        super.onCleared()
        viewState.removeSource(quickSessions)
        viewState.removeSource(activeSessions)
        viewState.removeSource(zoneData)
        viewState.removeSource(zoneAvailabilityData)
    }

    fun dismissQuickParkError() {
        updateState(reducer.reduce(currentState, ActionClearQuote()))
    }

    fun clearQuickParkState() {
        updateState(reducer.reduce(currentState, ActionClearZone()))
    }

    /**
     * Removing first lets this be called again, since MediatorLiveData.addSource throws
     * IllegalArgumentException when a source is re-added with a different observer, and each call
     * makes new lambdas.
     */
    fun observeZone() {
        viewState.removeSource(zoneAvailabilityData)
        viewState.removeSource(zoneData)
        viewState.addSource(

                zoneData
        ) { zoneResource ->
            when (zoneResource.status) {
                // LOADING dispatches the same action as SUCCESS, so cached zone data carried by a
                // loading resource shows early; the data may be null.
                Status.LOADING -> {
                    updateState(reducer.reduce(currentState, ActionSingleZoneLoaded(zoneResource.data)))
                }
                Status.SUCCESS -> {
                    updateState(reducer.reduce(currentState, ActionSingleZoneLoaded(zoneResource.data)))

                }
                Status.ERROR -> {
                    updateState(reducer.reduce(currentState, ActionError(ErrorInfo(ViewState.ErrorType.ZONE_REQUEST))))
                }
            }
        }
        viewState.addSource(
                zoneAvailabilityData
        ) { zoneAvailabilityResource ->
            when (zoneAvailabilityResource.status) {
                // Availability failures report the same ZONE_REQUEST type as zone failures, and
                // LOADING leaves the state unchanged.
                Status.SUCCESS -> {
                    updateState(reducer.reduce(currentState, ActionSingleZoneAvailabilityLoaded(zoneAvailabilityResource.data)))

                }
                Status.ERROR -> {
                    updateState(reducer.reduce(currentState, ActionError(ErrorInfo(ViewState.ErrorType.ZONE_REQUEST))))
                }
                Status.LOADING -> Unit
            }
        }
    }

    /**
     * This is a getter, so each read builds a new LiveData over its own one-second interval
     * emitting 0, 1, 2 and so on. The interval runs only while that LiveData is observed.
     */
    val elapsedSecondsTicker: LiveData<Long> get() {
        return LiveDataReactiveStreams.fromPublisher(Flowable.interval(0, 1, TimeUnit.SECONDS))

    }

    val isSmsEnabled: Boolean
        get() = smsEnabled

    fun getEnvironmentName(context: Context): String? {
        return preferences.getEnvironmentName(context)
    }

    fun requestQuickParkQuote(oldSession: Session) {

        // The duration is in whole minutes, truncated. For example, 10:00:00 to 11:29:50 is 5390
        // seconds, which gives 89.
        val duration =
                (oldSession.endTime.toEpochSecond() - oldSession.startTime.toEpochSecond()) / 60
        val liveDataQuote = this.requestQuote(oldSession.zone.id, oldSession.vehicle?.id, duration)
        // Each call adds a fresh source, which removes itself on SUCCESS or ERROR; LOADING only
        // marks a quote as in flight.
        viewState.addSource(liveDataQuote) { quoteResource ->
            val newState = when (quoteResource.status) {
                Status.SUCCESS -> {
                    viewState.removeSource(liveDataQuote)
                    quoteResource?.data?.let {
                        val quoteInfo = QuoteInfo(
                                it.id,
                                oldSession.zone.name,
                                oldSession.zone.number,
                                oldSession.vehicle?.licensePlateNumber ?: oldSession.space?.number ?: ""
                                ,
                                oldSession.zone.settings.smsEnabled
                        )
                        reducer.reduce(currentState, ActionQuoteLoaded(quoteInfo))
                    } ?: run {
                        val errorInfo = ErrorInfo(
                                errorType = ViewState.ErrorType.QUICK_PARK_UNAVAILABLE
                        )
                        reducer.reduce(currentState, ActionError(errorInfo))
                    }
                }

                Status.ERROR -> {
                    viewState.removeSource(liveDataQuote)
                    val errorInfo = ErrorInfo(
                            errorType = ViewState.ErrorType.QUOTE_REQUEST,
                            serverErrorMessage = quoteResource.message
                    )
                    reducer.reduce(currentState, ActionError(errorInfo))
                }
                Status.LOADING -> reducer.reduce(currentState, ActionRequestQuote())
            }
            updateState(newState)
        }
    }

    fun observeSessions() {
        viewState.removeSource(activeSessions)
        viewState.removeSource(quickSessions)
        // The same remove-then-add pattern as observeZone applies here. Active sessions and the
        // full session list feed separate loading and loaded actions, but both report
        // SESSIONS_UNAVAILABLE on error.
        viewState.addSource(
                activeSessions
        ) { activeSessionsResource ->

            val newState = when (activeSessionsResource.status) {
                Status.LOADING -> reducer.reduce(currentState, ActionSessionsLoading(activeSessionsResource.data))

                Status.SUCCESS -> reducer.reduce(currentState, ActionSessionsLoaded(activeSessionsResource.data))

                Status.ERROR -> {
                    val errorInfo = ErrorInfo(errorType = ViewState.ErrorType.SESSIONS_UNAVAILABLE)
                    reducer.reduce(currentState, ActionError(errorInfo))
                }
            }
            updateState(newState)
        }
        viewState.addSource(
                quickSessions
        ) { quickSessionsResource ->
            val newState = when (quickSessionsResource.status) {
                Status.LOADING -> reducer.reduce(currentState, ActionQuickParkLoading(quickSessionsResource.data))

                Status.SUCCESS -> reducer.reduce(currentState, ActionQuickParkLoaded(quickSessionsResource.data))

                Status.ERROR -> {
                    val errorInfo = ErrorInfo(errorType = ViewState.ErrorType.SESSIONS_UNAVAILABLE)
                    reducer.reduce(currentState, ActionError(errorInfo))
                }
            }
            updateState(newState)
        }

    }

    /**
     * This filters the quickSessions of the last posted viewState.value, not currentState or
     * activeSessions. Zone ids are compared as strings, and a null state gives an empty list.
     */
    fun getActiveSessionsExcluding(disabledZoneIds: List<String>): List<Session> =
            mutableListOf<Session>().apply {
                viewState.value?.quickSessions?.forEach { session ->
                    if (!disabledZoneIds.contains(session.zone.id.toString())) {
                        add(session)
                    }
                }
            }


    /**
     * NONE goes through the same error action that failures use, leaving the reset to the reducer.
     */
    fun clearError() {
        val errorInfo = ErrorInfo(
                errorType = ViewState.ErrorType.NONE
        )
        updateState(reducer.reduce(currentState, ActionError(errorInfo)))
    }
}
