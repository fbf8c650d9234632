/*
 * Combines three asynchronous startup checks into one LoginState for the screen. The checks are
 * whether an app update is needed, whether the stored credentials belong to a Facebook login, and
 * the result of signing in with the stored PIN and temporary password. Each callback writes its
 * result into a nullable Boolean field, where null means not known yet, and then calls updateState
 * with all current fields. updateState picks a state only once enough fields are known. Named
 * AutoLoginEvent values go out separately through events. observeLoggedIn is an independent call
 * that passes each login-status emission to the terms repository.
 */
package io.parking.core.ui.upgrade

import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.parking.core.appconfig.AppSettingsRepository
import io.parking.core.appconfig.UpdateChecker
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.secure.EncryptedPrefs
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class AutoLoginViewModel(appSettingsRepository: AppSettingsRepository,
                         private val termsRepo: TermsAndConditionsRepository,
                         private val updateChecker: UpdateChecker,
                         private val authClient: AuthClient,
                         tokenClient: TokenClient,
                         securePreferences: EncryptedPrefs) : ViewModel() {

    private var disposable: Disposable? = null

    /**
     * These flags stay null until their check reports, and updateState treats null as "wait".
     */
    private var updateRequired: Boolean? = null
    private var authenticated: Boolean? = null
    private var facebookLogin: Boolean? = null
    private var pinNotAvailable: Boolean? = null
    private var accountRetrievalFailed: Boolean? = null
    var authMethod: AuthService.Method = AuthService.Method.PHONE
        private set
    var phoneNumber: String = ""
        private set
    /**
     * Set from the stored credentials just before authentication starts, so it is readable even if
     * sign-in fails.
     */
    var temporaryPassword: String = ""
        private set

    val state = MediatorLiveData<LoginState>()

    enum class LoginState {
        PASS,
        PASS_FB,
        PASS_PIN_FAILED,
        LOADING,
        UPDATE_REQUIRED,
        ENTER_PIN
    }

    /**
     * Each enum constant is a single instance, so the AUTO_LOGIN_MISSING_KEYS params map is
     * shared. Entries set to true by checkMissingKeys stay true for the rest of the process.
     */
    enum class AutoLoginEvent (val event:String, val params:MutableMap<String, Boolean>? = null){
        FACEBOOK_LOGIN("upgrade_auto_login_facebook"),
        AUTO_LOGIN_SUCCESS("upgrade_auto_login_success"),
        AUTO_LOGIN_FAIL("upgrade_auto_login_failed"),
        AUTO_LOGIN_MISSING_KEYS(
                "upgrade_auto_login_missing_keys",
                params = mutableMapOf(
                        "pp_verified_parker" to false,
                        "user_pin" to false,
                        "phone" to false,
                        "email" to false
                )
        )
    }

    val events = MutableLiveData<AutoLoginEvent>()

    init {
        // Observers see LOADING until updateState can decide on a state.
        state.value = LoginState.LOADING
        // has app update ?
        state.addSource(appSettingsRepository.loadSettings()) { resource ->
            if (resource != null) {
                // LOADING resources fall through both branches and leave updateRequired null.
                if (resource.status == Status.SUCCESS && resource.data != null) {
                    resource.data.let {
                        updateRequired = updateChecker.isUpdateRequired(it.minimumVersion, it.currentVersion, it.platform)
                        updateState(updateRequired, authenticated, facebookLogin, pinNotAvailable)
                    }
                } else if (resource.status == Status.ERROR) {
                    // A failed settings load is treated as no update required, so startup can
                    // still go on.
                    updateRequired = false
                    updateState(updateRequired, authenticated, facebookLogin, pinNotAvailable)
                }
            }
        }
        // facebook login ?
        val credentials = LiveDataReactiveStreams.fromPublisher(
                tokenClient.requestInitial()
                        .subscribeOn(Schedulers.io()))
        // The credentials are requested on the io scheduler. LiveData delivers the mapped result
        // to this callback on the main thread.
        state.addSource(Transformations.map(credentials, CredentialsMapper(securePreferences))) { info ->
            if (info.isFacebook) {
                // The Facebook path skips authentication and fills every flag except
                // updateRequired. With updateRequired false, updateState gives PASS_FB. With it
                // still null, nothing changes until the settings arrive.
                authenticated = false
                facebookLogin = true
                pinNotAvailable = false
                updateState(updateRequired, authenticated, facebookLogin, pinNotAvailable)
            } else {
                // pinNotAvailable stays null until the authentication callback sets it, so
                // updateState keeps waiting until then.
                facebookLogin = false
                performAutoLogin(info)
                checkMissingKeys(info)
            }
        }
    }

    private fun checkMissingKeys(credentials: EncryptedPrefs.Credentials) {
        // An empty pin marks user_pin and an empty temporary password marks pp_verified_parker.
        // The phone and email entries are not changed here, and the event is posted either way.
        if (credentials.pin == "") AutoLoginEvent.AUTO_LOGIN_MISSING_KEYS.params?.put("user_pin", true)
        if (credentials.temporaryPassword == "") AutoLoginEvent.AUTO_LOGIN_MISSING_KEYS.params?.put("pp_verified_parker", true)
        events.postValue(AutoLoginEvent.AUTO_LOGIN_MISSING_KEYS)
    }

    private fun performAutoLogin(autoLoginInfo: EncryptedPrefs.Credentials) {
        temporaryPassword = autoLoginInfo.temporaryPassword
        // Signs in with EMAIL, an empty second argument, the stored pin and the temporary
        // password. The callbacks run on the main thread, which the direct state.value writes in
        // updateState need.
        authClient.authenticate(AuthService.Method.EMAIL, "", autoLoginInfo.pin, autoLoginInfo.temporaryPassword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { authenticated = true; pinNotAvailable = false; updateState(updateRequired, authenticated, facebookLogin, pinNotAvailable)},
                        { it ->
                            authenticated = false
                            // The error branch is chosen by comparing exception message text
                            // exactly.
                            when (it.message) {
                                "pinNotAvailable" -> {
                                    pinNotAvailable = true; events.postValue(AutoLoginEvent.AUTO_LOGIN_FAIL); updateState(updateRequired, authenticated, facebookLogin, pinNotAvailable, accountRetrievalFailed)
                                }
                                "Failed to retrieve account information for parker" -> {
                                    // Setting accountRetrievalFailed makes updateState return
                                    // PASS_PIN_FAILED at once, even though pinNotAvailable is
                                    // still null.
                                    accountRetrievalFailed = true; events.postValue(AutoLoginEvent.AUTO_LOGIN_FAIL); updateState(updateRequired, authenticated, facebookLogin, pinNotAvailable, accountRetrievalFailed)
                                }
                                else -> {
                                    // For any other error, ENTER_PIN follows when a temporary
                                    // password exists and PASS follows when it is blank, given no
                                    // update is required. For example, a password of "abc" gives
                                    // pinNotAvailable true, which leads to ENTER_PIN.
                                    pinNotAvailable = !autoLoginInfo.temporaryPassword.isBlank()
                                    events.postValue(AutoLoginEvent.AUTO_LOGIN_FAIL)
                                    updateState(updateRequired, authenticated, facebookLogin, pinNotAvailable, accountRetrievalFailed)
                                }
                            }
                        })
    }

    /**
     * Each login-status emission is handed to termsRepo.updateAllDocuments, and any error is only
     * logged.
     */
    fun observeLoggedIn() {
        disposable = authClient.isLoggedIn()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose {
                    disposable?.dispose()
                }
                .subscribe({ termsRepo.updateAllDocuments(it)}, ErrorLogger)
    }
    /**
     * Determine the next screen to show after startup.
     * Order:
     * - PIN failure if the account lookup failed
     * - wait for the PIN and Facebook checks
     * - update if needed
     * - Facebook login, enter pin or login otherwise
     */
    fun updateState(updateRequired: Boolean?, autoLoginSuccess: Boolean?, facebookLogin: Boolean?, pinNotAvailable: Boolean?,
            accountRetrievalFailed: Boolean? = false) {
        // The branches are checked in order. Example: updateRequired true and autoLoginSuccess
        // false skip the checks above it and reach UPDATE_REQUIRED. Example: updateRequired null,
        // autoLoginSuccess true and both other flags false match no branch, so the state stays put
        // until the settings callback calls again.
        when {
            accountRetrievalFailed == true -> {
                // auto login could not retrieve the account
                state.value = LoginState.PASS_PIN_FAILED
            }
            pinNotAvailable == null -> {
                // wait until the PIN check is done
            }
            facebookLogin == null -> {
                // wait until the Facebook check is done
            }

            updateRequired == true && autoLoginSuccess == null -> {
                // wait until we get info from auto login
            }
            updateRequired == false && autoLoginSuccess == false -> {
                // Both flags are known to be non-null here because the earlier null branches
                // returned first.
                if (facebookLogin) {
                    state.value = LoginState.PASS_FB
                    events.postValue(AutoLoginEvent.FACEBOOK_LOGIN)
                } else if (pinNotAvailable) {
                    state.value = LoginState.ENTER_PIN
                } else {
                    state.value = LoginState.PASS
                } // auto-login failed (no update required) - show login form
            }
            // Reached only once autoLoginSuccess is known, so an update takes priority over both
            // the success and failure outcomes.
            updateRequired == true -> {
                // show update screen first
                state.value = LoginState.UPDATE_REQUIRED
            }
            // AUTO_LOGIN_SUCCESS is posted every time this branch runs.
            updateRequired == false && autoLoginSuccess == true -> {
                // login worked, skip login and continue with login veil
                state.value = LoginState.PASS
                // Log successful auto-login event
                events.postValue(AutoLoginEvent.AUTO_LOGIN_SUCCESS)
            }
            else -> {} // don't know what to do yet...
        }
    }



    /**
     * Serves as the error handler for the observeLoggedIn subscription.
     */
    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            Timber.e(throwable)
        }
    }
}
