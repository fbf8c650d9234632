/*
 * Decides when to show an in-app review prompt by merging four LiveData sources into one
 * MediatorLiveData of AppReviewState. The user and settings sources only fill userId and
 * reviewsEnabled. A session or user error, or a user without an id, emits DoNotReview. Each
 * requestReview call counts one more stored session and evaluates the prompt. AppReviewReady is
 * emitted only when a user id is known, reviews are enabled, the count equals the threshold and
 * enough time has passed since the last ask.
 */
package io.parking.core.ui.review

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.appconfig.AppSettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import org.threeten.bp.OffsetDateTime

class AppReviewViewModel(
    appReviewPreferences: AppReviewPreferences,
    sessionRepository: SessionRepository,
    userRepository: UserRepository,
    appSettingsRepo: AppSettingsRepository
) {
    private val preferences: AppReviewPreferences
    private val appSettings: AppSettingsRepository
    /**
     * Stays null until the user loads with an id; while it is null, evaluatePrompt emits nothing
     * at all.
     */
    private var userId: Long? = null
    /**
     * Null until settings load successfully; null or false blocks every prompt.
     */
    private var reviewsEnabled: Boolean? = null
    private var promptTriggered: Boolean? = null

    private val userResource = userRepository.load()
    private val sessionsResource: LiveData<Resource<List<Session>>>
    private val triggerSignal = MutableLiveData<Boolean>()
    private val promptState = MediatorLiveData<AppReviewState>()

    private companion object {
        const val SESSION_THRESHOLD = 5
        // 48 * 3600 = 172800 seconds, so at least 48 hours must pass between asks.
        const val REVIEW_INTERVAL_SECONDS: Long = 48 * 3600
    }

    init {
        preferences = appReviewPreferences
        appSettings = appSettingsRepo
        sessionsResource = sessionRepository.getAll()

        observe()
    }

    private fun observe() {

        promptState.addSource(userResource) { resource -> handleUser(resource) }
        promptState.addSource(sessionsResource) { resource -> handleSessions(resource) }
        // Sources only deliver while promptState has an active observer, so several requests made
        // before observation reach this block once, as the latest value.
        promptState.addSource(triggerSignal) {
            promptTriggered = it
            // The stored count is raised before it is read back, so the fifth request is evaluated
            // with count 5.
            preferences.setSessionCount(preferences.getSessionCount() + 1)
            evaluatePrompt(
                preferences.getSessionCount(),
                preferences.getLastInstantAsked()
            )
        }
        promptState.addSource(appSettings.loadSettings(false)) {
            if (it.status == Status.SUCCESS)
                reviewsEnabled = it.data?.isAppReviewEnabled()
        }
    }

    private fun evaluatePrompt(sessionCount: Int, lastInstantAsked: Long) {
        userId?.let { id ->
            if (shouldPrompt(sessionCount, lastInstantAsked)) {
                promptState.value = AppReviewReady(id)

                // Saving now as the last ask restarts the 48-hour wait.
                preferences.setLastInstantAsked(OffsetDateTime.now().epochSecond)
            } else {
                promptState.value = DoNotReview()
            }
        }
    }

    private fun dismissPrompt() {
        promptState.value = DoNotReview()
    }

    private fun shouldPrompt(sessionCount: Int, lastInstantAsked: Long): Boolean {
        if (reviewsEnabled != null && reviewsEnabled != false) {
            val threshold = SESSION_THRESHOLD
            val seconds = OffsetDateTime.now().epochSecond - lastInstantAsked

            // Example: count 6 and 50 hours since the last ask resets the stored count to 1; the
            // check below still sees 6 and returns false, so counting restarts toward the next
            // prompt.
            if (exceedsThreshold(seconds, sessionCount, threshold))
                preferences.setSessionCount(1)

            // Due only at exactly count 5 with 172800 or more seconds elapsed; a count above 5
            // never matches until it is reset.
            return isReviewDue(sessionCount, threshold, seconds)
        }

        return false
    }

    private fun handleSessions(resource: Resource<List<Session>>) {
        when (resource.status) {
            Status.SUCCESS -> resource.data
            Status.ERROR -> dismissPrompt()
            else -> Unit
        }
    }

    private fun handleUser(resource: Resource<User>) {
        when (resource.status) {
            Status.SUCCESS -> {
                // A successful load without an id dismisses the prompt instead of storing a user.
                resource.data?.id?.let {
                    userId = it.toLong()
                } ?: dismissPrompt()
            }
            Status.ERROR -> dismissPrompt()
            else -> Unit
        }
    }

    private fun isReviewDue(sessionCount: Int, threshold: Int, seconds: Long): Boolean {
        return sessionCount == threshold && seconds >= REVIEW_INTERVAL_SECONDS
    }

    private fun exceedsThreshold(seconds: Long, sessionCount: Int, threshold: Int): Boolean {
        return seconds >= REVIEW_INTERVAL_SECONDS && sessionCount > threshold
    }

    fun getState(): LiveData<AppReviewState> = promptState

    @get:JvmName("state")
    val state: LiveData<AppReviewState> get() = promptState

    /**
     * Each call counts as one session for the threshold check.
     */
    fun requestReview() {
        triggerSignal.value = true
    }

}
