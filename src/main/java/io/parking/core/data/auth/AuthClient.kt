/*
 * Combines AuthService, TokenClient and the user and session DAOs. requestInitialToken wraps the
 * code request in a NetworkUnboundResource. authenticate stores the returned token, loads the
 * account through UserService and replaces the stored users and sessions with it. logout removes
 * the token and the stored data and publishes UNAUTHORIZED through the shared provider.
 */
package io.parking.core.data.auth

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.api.AuthorizationEvent
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.session.SessionDao
import io.parking.core.data.user.UserDao
import io.parking.core.data.user.UserService
import io.parking.core.ui.format.UserAnalytics
import io.parking.core.utils.NtpClock
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * Sign-in and sign-out: a code is sent to the user's phone or email, and the code entered is
 * exchanged for a token; the user's account is then stored in place of any earlier one.
 */
class AuthClient(
    private val appExecutors: AppExecutors,
    private val authService: AuthService,
    private val tokenClient: TokenClient,
    private val userService: UserService,
    private val userDao: UserDao,
    private val sessionDao: SessionDao,
    private val authorizationEvents: AuthorizationEventProvider
) {
    fun requestInitialToken(method: AuthService.Method, identifier: String): LiveData<Resource<Void>> =
        object : NetworkUnboundResource<Void>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Void>> =
                authService.requestCode(AuthService.CodeRequest(method, identifier))
        }.asLiveData()

    /**
     * Fails with "pinNotAvailable" without a code, and with "Failed to retrieve account
     * information for parker" when the account cannot be loaded after the token was issued.
     */
    fun authenticate(method: AuthService.Method, identifier: String, pin: String?, verificationKey: String? = null): Completable {
        // A null, empty or blank code fails before any request is sent.
        if (pin.isNullOrBlank()) return Completable.error(Exception(PIN_NOT_AVAILABLE))
        // On success the token is stored first, before the account is requested, so requests that
        // read TokenClient from then on carry it.
        return authService.authenticate(AuthService.TokenRequest(method, identifier, pin, verificationKey))
            .flatMapCompletable { response ->
                tokenClient.token = response.token
                // Any failure, or a stream that ends empty, becomes ACCOUNT_NOT_RETRIEVED, and the
                // original cause is dropped.
                userService.getUserFlowable().firstOrError()
                    .onErrorResumeNext { Single.error(Exception(ACCOUNT_NOT_RETRIEVED)) }
                    .flatMapCompletable { user ->
                        Completable.fromAction {
                            // Stamped with the NTP clock that CachePolicy measures age from. No
                            // scheduler is set in this chain, so these Room writes run on whatever
                            // thread delivers the user, and Room refuses main-thread queries by
                            // default.
                            user.updated = NtpClock.nowMillis()
                            userDao.deleteUsers()
                            sessionDao.deleteSessions()
                            userDao.insert(user)
                        }
                    }
            }
    }

    /** The signed-in user's id, once the user is made known to support; empty when signed out. */
    fun isLoggedIn(): Maybe<Long> = Maybe.fromCallable {
        // The Maybe completes empty on null: when there is no token, no stored user, or a user
        // with a null id. identify runs on every call that finds a user.
        if (tokenClient.token.isNullOrEmpty()) null else userDao.getUser()?.also { UserAnalytics.identify(it) }?.id
    }

    /** Forgets the token and the user's data, and tells the screens the sign-in is over. */
    fun logout() {
        tokenClient.clear()
        UserAnalytics.reset()
        // Queued on the single disk thread after any writes already there, so it may finish after
        // logout returns.
        appExecutors.diskIO().execute {
            userDao.deleteUsers()
            sessionDao.deleteSessions()
        }
        // Subscribers hear of this at once, possibly before the tables are empty.
        authorizationEvents.publish(AuthorizationEvent.UNAUTHORIZED)
    }

    companion object {
        const val PIN_NOT_AVAILABLE = "pinNotAvailable"
        const val ACCOUNT_NOT_RETRIEVED = "Failed to retrieve account information for parker"
    }
}
