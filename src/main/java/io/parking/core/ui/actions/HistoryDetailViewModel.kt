/*
 * Holds the session detail state and runs the screen's requests. Each request's LiveData becomes a
 * source of detailState. Every emission is wrapped in an action, passed through AppReducer with
 * the current state, and the result is published. attach seeds the state and keeps the context,
 * and loadSession sets the session id that stopping and validation codes use, so both should be
 * called first.
 */
package io.parking.core.ui.actions

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionAlarmManager
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import io.parking.core.data.session.addValidationCode
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.base.Action
import io.parking.core.ui.format.ConsumableEvent
import io.parking.core.ui.login.email.UserPreferences

/**
 * State of the session detail screen: each request's result is folded in by [AppReducer] as a
 * one-shot event.
 */
class HistoryDetailViewModel(
    private val sessionRepository: SessionRepository,
    private val userRepository: UserRepository,
    private val preferences: UserPreferences
) : ViewModel() {

    /**
     * Every request field stays null until that request first emits.
     */
    data class DetailState(
        val singleZone: Boolean = false,
        val locationPhrase: String? = null,
        val sessionResult: ConsumableEvent<Resource<Session>>? = null,
        val receiptRequest: ConsumableEvent<Resource<Any>>? = null,
        val sessionStopRequest: ConsumableEvent<Resource<SessionService.StopResponse>>? = null,
        val userResult: ConsumableEvent<Resource<User>>? = null,
        val sessionAddTimeRequest: ConsumableEvent<Resource<Session>>? = null,
        val userUpdatesRequested: ConsumableEvent<Resource<UserService.UserUpdates>>? = null,
        val walletEvent: ConsumableEvent<Resource<Wallet>>? = null
    ) {
        // The state under the names the screen reads.
        val sessionEvent get() = sessionResult
        val zoneLabel get() = locationPhrase
        val emailSentEvent get() = receiptRequest
        val stopEvent get() = sessionStopRequest
        val userEvent get() = userResult
        val validationCodeEvent get() = sessionAddTimeRequest
        val emailUpdateEvent get() = userUpdatesRequested
        /** Null until the user is loaded. */
        val hasEmail: Boolean? get() = userResult?.peekContent()?.data?.let { !it.email.isNullOrEmpty() }
    }

    val detailState = MediatorLiveData<DetailState>()
    /**
     * The latest state, which reduce reads and replaces before publishing.
     */
    private var state = DetailState()
    private val reducer = AppReducer()
    private var context: Context? = null
    /**
     * Zero until loadSession runs; stopParking and submitValidationCode send whatever id is held.
     */
    private var sessionId = 0L

    fun attach(context: Context) {
        // Only the application context is kept, so holding it does not keep an activity alive.
        this.context = context.applicationContext
        reduce(ActionDefault(AppReducer.AppInfo(false, preferences.zoneTerm(context))))
    }

    fun loadSession(id: Long) {
        sessionId = id
        observe(sessionRepository[id]) { ActionLoadSession(it) }
    }

    fun load() = observe(userRepository.load()) { ActionLoadUserRequest(it) }

    fun exportReceipts() {
        // Does nothing until a session result carrying data has arrived; receipts are requested by
        // the session's zone id.
        state.sessionResult?.peekContent()?.data?.let { session ->
            observe(sessionRepository.sendReceipts(session.zone.id)) { ActionReceiptRequest(it) }
        }
    }

    /** A stopped session's warning alarm goes, and the notification service looks again. */
    fun stopParking() = observe(sessionRepository.stopParking(sessionId)) {
        // Alarms are updated only for a successful stop that returns a session, and the action is
        // reduced in every case.
        if (it.status == Status.SUCCESS) it.data?.session?.let { session -> SessionAlarmManager.updateSessionAlarms(session, context) }
        ActionStopParkingRequest(it)
    }

    fun submitEmail(email: String) =
            observe(userRepository.update(UserService.UserUpdates(email = email))) { ActionUpdateEmailRequest(it) }

    fun submitValidationCode(code: String) =
            observe(sessionRepository.addValidationCode(sessionId, code)) { ActionAddValidationRequest(it) }

    /**
     * Sources are never removed, so later emissions of earlier requests keep being reduced; each
     * call adds the given LiveData as a new source.
     */
    private fun <T> observe(source: LiveData<T>, action: (T) -> Action<*>) =
            detailState.addSource(source) { reduce(action(it)) }

    private fun reduce(action: Action<*>) {
        // The state is replaced before it is published, so observers and the next reduce see the
        // same value.
        state = reducer.reduce(state, action)
        detailState.value = state
    }
}
