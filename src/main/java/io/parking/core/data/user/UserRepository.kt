/*
 * Keeps user data in step between the local UserDao and the remote UserService through resource
 * helpers run on AppExecutors that expose results as LiveData. load caches the fetched user with
 * an NtpClock timestamp. save swaps every stored user and session for a fresh copy from the
 * service. update merges edits confirmed by the server into the stored user. The PayPal calls go
 * straight to the service and write nothing to the DAO.
 */
package io.parking.core.data.user

import androidx.lifecycle.LiveData

import io.reactivex.Completable

import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkBoundResource
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.session.SessionDao
import io.parking.core.utils.NtpClock

class UserRepository(
    private val appExecutors: AppExecutors,
    private val userDao: UserDao,
    private val sessionsDao: SessionDao,
    private val service: UserService
) {

    val userId get() = userDao.getUserId()

    val userIdLiveData get() = userDao.getUserIdLiveData()

    /**
     * Returns the same LiveData as userIdLiveData; the JVM name keeps it from clashing with that
     * property's generated getter.
     */
    @JvmName("userIdLiveDataOf")
    fun getUserIdLiveData() = userDao.getUserIdLiveData()

    fun load(
        fetchFromNetwork: Boolean = false
    ) = object : NetworkBoundResource<User, User>(appExecutors) {

        override fun createCall() = service.getUser()

        override fun saveCallResult(item: User) {
            // The stamp uses NTP time, and loadFromDb passes cachePolicy.minValidTime() to
            // findUser when reading rows back.
            item.updated = NtpClock.nowMillis()
            userDao.insert(item)
        }

        // With the default false, the network is used only when the database returns no user;
        // passing true always refetches.
        override fun shouldFetch(data: User?) = fetchFromNetwork || data == null

        override fun loadFromDb(): LiveData<User> = userDao.findUser(cachePolicy.minValidTime())
    }.asLiveData()

    fun save(onSave: ((User) -> Unit)? = null): Completable {

        // Replaces the stored user and sessions with the user fetched from the service
        return service.getUserFlowable()
            .flatMapCompletable { user ->
                Completable.fromAction {
                    // Nothing runs until the returned Completable is subscribed. The deletes come
                    // before the insert, so this user ends up as the only stored row, and stored
                    // sessions are cleared as well.
                    userDao.deleteUsers()
                    sessionsDao.deleteSessions()
                    userDao.insert(user)
                    // The callback runs after the insert, inside the same action.
                    if (onSave != null) {
                        onSave(user)
                    }
                }
            }
    }

    fun update(userUpdates: UserService.UserUpdates) =
        object : NetworkUnboundResource<UserService.UserUpdates>(appExecutors) {
            override fun saveCallResult(result: UserService.UserUpdates) {
                // If no user is stored, the server's response is not applied locally.
                userDao.getUser()?.let { currentUser ->
                    currentUser.firstName = result.firstName
                    currentUser.lastName = result.lastName
                    currentUser.updated = NtpClock.nowMillis()
                    // Only the field that is not the login identifier changes: phone users take
                    // the new email, while email users and users of unknown type take the new
                    // phone.
                    when (currentUser.getUserType()) {
                        UserType.PHONE -> {
                            currentUser.email = result.email
                        }
                        else -> {
                            currentUser.phone = result.phone
                        }
                    }
                    // Each SMS setting changes only when the response includes it, so a null
                    // setting leaves the stored value as it was.
                    result.userSettings?.run {
                        smsReceiptPrefs?.let { currentUser.userSettings.smsReceiptPrefs = it }
                    }

                    result.userSettings?.run {
                        smsReminderPrefs?.let { currentUser.userSettings.smsReminderPrefs = it }
                    }
                    userDao.update(currentUser)
                }
            }

            override fun createCall(): LiveData<ApiResponse<UserService.UserUpdates>> {
                return service.updateUser(userUpdates)
            }
        }.asLiveData()

    /**
     * Nothing is written to the DAO here, so the token only passes through as a Resource.
     */
    fun getPayPalToken(): LiveData<Resource<PayPalToken>> {
        return object : NetworkUnboundResource<PayPalToken>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<PayPalToken>> {
                return service.getPayPalToken()
            }
        }.asLiveData()
    }

    /**
     * Removal happens only on the service, and no stored user field such as paypalId is cleared
     * here.
     */
    fun deletePayPal(): LiveData<Resource<Unit>> {
        return object : NetworkUnboundResource<Unit>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Unit>> {
                return service.deletePayPal()
            }
        }.asLiveData()
    }
}
