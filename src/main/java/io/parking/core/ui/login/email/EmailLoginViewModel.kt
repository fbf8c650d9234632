/*
 * Drives the email login screen by asking the auth client for an initial token and turning each
 * status it reports into a Boolean result. Side effects go to two LiveData fields the screen
 * watches: loading and errorState. It also reads and writes the stored user email and checks
 * whether the operator allows both login modes.
 */
package io.parking.core.ui.login.email

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.ui.auth.login.email.EmailLoginFragment.ErrorType
import io.parking.core.utils.crashreporting.CrashlyticsCrashReporter

class EmailLoginViewModel(
    private val authClient: AuthClient,
    private val userSettings: UserSettingsProvider,
    private val operatorLoginPreferenceUtil: UserPreferences,
    private val crashReporter: CrashlyticsCrashReporter,

) : ViewModel() {
    private fun logCrash(log: String) {
        crashReporter.log(log)
    }

    val loading = MutableLiveData<Boolean>()
    val errorState = MutableLiveData<ErrorType>()
    val userEmail: String?
        get() = userSettings.userEmail

    fun usesBothLoginModes(): Boolean {
        // True only when the stored operator login mode is BOTH.
        return operatorLoginPreferenceUtil.getOperatorLoginMode() === OperatorLoginMode.BOTH
    }

    fun clearError() {
        // postValue delivers on the main thread later, so a value posted just after this may be
        // the only one observers see.
        errorState.postValue(null)
    }

    fun requestInitialToken(email: String): LiveData<Boolean?> {
        clearError()
        logCrash("email login requested")
        // The mapper runs only while the returned LiveData has an observer. It yields false while
        // loading, true on success, false on an error with details and null on an error without
        // them.
        return Transformations.map(authClient.requestInitialToken(AuthService.Method.EMAIL, email)) { resource: Resource<Void>? ->
            when (resource?.status) {
                Status.LOADING -> {
                    loading.postValue(true)
                    false
                }

                Status.SUCCESS -> {
                    loading.postValue(false)
                    true
                }

                Status.ERROR -> {
                    loading.postValue(false)
                    val error = resource?.error
                    // Without error details the result stays null
                    if (error != null) {
                        val code = error.code
                        // For example, 404 is shown as an input problem, while 500 or 401 are
                        // shown as server errors.
                        if (code == 400 || code == 404) {
                            errorState.postValue(ErrorType.INPUT)
                        } else {
                            errorState.postValue(ErrorType.SERVER)
                        }
                        false
                    } else {
                        null
                    }
                }

                else -> {
                    // A null resource or any other status also turns loading off and counts as not
                    // sent.
                    loading.postValue(false)
                    false
                }
            }
        }
    }

    fun setUserEmail(email: String) {
        // userEmail reads back whatever is stored here.
        userSettings.setUserEmail(email)
    }

}
