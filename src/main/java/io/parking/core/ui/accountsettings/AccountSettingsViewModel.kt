/*
 * Backs the account settings screen. It exposes the loaded user, a loading flag and update errors
 * as LiveData, and reads the operator login and user ISO from injected sources. updateUser sets
 * loading and builds an update only when a user is already loaded. It maps the repository result
 * to a success flag and turns error codes 400 and 500 into UpdateError values.
 */
package io.parking.core.ui.accountsettings

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.ui.login.email.UserPreferences

class AccountSettingsViewModel constructor(
    private val authClient: AuthClient,
    private val userRepository: UserRepository,
    private val userSettings: UserSettingsProvider,
    private val preferences: UserPreferences
) : ViewModel() {

    val operatorLogin: String
        get() = preferences.operatorLogin

    enum class UpdateError {
        INVALID_INPUT, SERVER_ERROR
    }

    private val loading = MutableLiveData<Boolean>()

    /**
     * The mapping is built once, at construction, from userRepository.load(). Its value is null
     * whenever the resource carries no data.
     */
    private val user = Transformations.map(userRepository.load()) { resource -> resource.data }

    private val error = MutableLiveData<UpdateError>()

    val errorLiveData
        get() = error

    val loadingLiveData
        get() = loading

    val userLiveData
        get() = user

    fun getUserIso() = userSettings.userIso

    fun logout() {
        authClient.logout()
    }

    /**
     * Needs a user already loaded. Without one, an absent LiveData is returned, no update is sent
     * and loading ends.
     */
    fun updateUser(userUpdates: UserService.UserUpdates): LiveData<Boolean> {
        loading.postValue(true)
        return userLiveData.value?.let {
            // The mapping lambda runs only while the returned LiveData is observed. Until the
            // caller observes it, loading stays true and no error is posted.
            Transformations.map(userRepository.update(userUpdates)) { resource ->
                loading.postValue(false)
                if (resource.status == Status.ERROR) {
                    // Codes other than 400 and 500, or a missing error, post nothing to
                    // errorLiveData, and the result is still false.
                    when (resource.error?.code){
                        400 -> error.postValue(UpdateError.INVALID_INPUT)
                        500 -> error.postValue(UpdateError.SERVER_ERROR)
                    }
                }
                resource.status == Status.SUCCESS
            }
        } ?: AbsentLiveData.create<Boolean>().also { loading.postValue(false) }
    }
}
