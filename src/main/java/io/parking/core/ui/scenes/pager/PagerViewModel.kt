package io.parking.core.ui.scenes.pager

import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.parking.core.appconfig.AppSettings
import io.parking.core.appconfig.AppSettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.api.AuthorizationEvent
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.ui.login.email.UserPreferences

class PagerViewModel(private val authEventProvider: AuthorizationEventProvider,
                     private val preferences: UserPreferences,
                     private val settingsRepo: AppSettingsRepository) : ViewModel() {

    /**
     * Built once, so observing it again replaces the observer. Any event other than UNAUTHORIZED
     * maps to true.
     */
    private val authState: LiveData<Boolean> = Transformations.map(
            LiveDataReactiveStreams.fromPublisher(authEventProvider.toFlowable())) {
        it != AuthorizationEvent.UNAUTHORIZED
    }

    fun getAuthState() = authState

    /**
     * Read once when the view model is created and taken from the find-parking preference, not
     * from auth events. Later preference changes are not seen by isFindParkingEnabled.
     */
    private val findParkingEnabled = preferences.isFindParkingEnabled()

    fun isFindParkingEnabled() = findParkingEnabled
    fun getSettings(): LiveData<Resource<AppSettings>> = settingsRepo.loadSettings(true)
}
