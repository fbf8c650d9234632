/*
 * Runs the phone login screen's state: requestPhoneLogin sends the number to the auth client and
 * maps each response status to a Boolean success flag. While that runs, it posts loading and error
 * values to LiveData the screen observes. The other members read and write the user's phone, ISO
 * and operator settings. Reading phoneNumber also moves a number saved in the legacy encrypted
 * prefs into the current user settings.
 */
package io.parking.core.ui.login.email

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.secure.EncryptedPrefs
import io.parking.core.utils.crashreporting.CrashlyticsCrashReporter

class PhoneLoginViewModel(
                    private val authClient: AuthClient,
                    private val legacyUserSettings: EncryptedPrefs,
                    private val userSettings: UserSettingsProvider,
                    private val operatorLoginPreferenceUtil: UserPreferences,
                    private val crashlyticsCrashReporter: CrashlyticsCrashReporter)
    : ViewModel() {

    /**
     * INPUT covers error codes 400 and 404; every other error code maps to SERVER.
     */
    enum class ErrorType { INPUT, SERVER }

    private val loading = MutableLiveData<Boolean>()
    private val success = MutableLiveData<Boolean>()
    private val error = MutableLiveData<ErrorType?>()

    /**
     * Posting false here gives observers a defined starting value for both flags instead of no
     * value at all.
     */
    init {
        loading.postValue(false)
        success.postValue(false)
    }

    private val savedPhone: String
        get() = legacyUserSettings.getString("PHONE_NUMBER", "")

    //region Logger methods
    private fun logPhone(message: String?) {
        crashlyticsCrashReporter.log(message)
    }
    //endregion

    val successLiveData: MutableLiveData<Boolean>
        get() = success

    val operatorName: String
        get() = operatorLoginPreferenceUtil.operatorName

    val userIso: String
        get() = userSettings.userIso

    /**
     * Reading this has a side effect: a non-empty legacy number, say "123", is copied into
     * userSettings.userPhone and the legacy entry is set to "". Later reads then skip the copy and
     * return the current setting.
     */
    val phoneNumber: String
        get() {
            val savedPhone = this.savedPhone
            if (savedPhone.isNotEmpty()) {
                // Move the phone number from the legacy settings to the current ones
                userSettings.userPhone = savedPhone
                legacyUserSettings.putValue("PHONE_NUMBER", "")
            }

            return userSettings.userPhone
        }

    val errorLiveData: MutableLiveData<ErrorType?>
        get() = error

    val loadingLiveData: MutableLiveData<Boolean>
        get() = loading

    val isBothOperatorType: Boolean
        get() = operatorLoginPreferenceUtil.operatorLoginMode == OperatorLoginMode.BOTH

    fun clearError() {
        error.postValue(null)
    }

    fun setUserIso(iso: String) {
        userSettings.userIso = iso
    }

    fun setUserPhone(phone: String) {
        userSettings.userPhone = phone
    }

    fun onPhoneInput(phone: String?) {

    }

    /**
     * Clears any earlier error first so it does not outlive a new attempt. Transformations.map
     * runs its lambda only while the returned LiveData is observed, so loading and error update
     * only then.
     */
    fun requestPhoneLogin(phone: String): LiveData<Boolean> {
        clearError()
        logPhone("phone login requested")


        // The caller passes the number without a plus sign, so "15551234" is sent as "+15551234".
        return Transformations.map(authClient.requestInitialToken(AuthService.Method.PHONE, "+$phone")) { response ->
            when (response?.status) {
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
                    response.error?.let {
                        error.postValue(
                            when (it.code) {
                                // For example, 404 becomes INPUT and 500 becomes SERVER.
                                400, 404 -> ErrorType.INPUT
                                else -> ErrorType.SERVER
                            }
                        )

                        false
                    }
                }
                else -> {
                    loading.postValue(false)
                    false
                }
            }
        }

    }
}
