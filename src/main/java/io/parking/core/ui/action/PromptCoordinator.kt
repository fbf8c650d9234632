/*
 * Merges the SMS display rules, the app review state and two local inputs into one CheckoutState
 * stream. The constructor registers every source, and any change calls publishState, which emits
 * nothing until the timestamp and both rule states hold values. setTimestamp and setEnabled each
 * store their value locally and then forward to the matching rules object, so callers drive both
 * rules through this class.
 */
package io.parking.core.ui.action

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.ui.features.sms.SmsDisplayActive
import io.parking.core.ui.features.sms.SmsDisplayRules
import io.parking.core.ui.review.AppReviewReady
import io.parking.core.ui.review.AppReviewViewModel

class PromptCoordinator(
    private val smsDisplayRules: SmsDisplayRules,
    private val appReviewRules: AppReviewViewModel
) {
    private val timestamp = MutableLiveData<Long>()
    private val enabled = MutableLiveData<Boolean>()
    private val stateSource = MediatorLiveData<CheckoutState>()

    val state: LiveData<CheckoutState>
        get() = stateSource

    init {
        observeSources()
    }

    private fun observeSources() {
        stateSource.addSource(smsDisplayRules.state) { publishState() }
        stateSource.addSource(appReviewRules.state) { publishState() }
        stateSource.addSource(timestamp) { publishState() }
        // publishState never reads enabled, so a change here only re-evaluates and re-emits from
        // the current values.
        stateSource.addSource(enabled) { publishState() }
    }

    // Publishes only once all inputs have a value; the SMS prompt takes priority over the app review
    private fun publishState() {
        val timestamp = timestamp.value ?: return
        val smsState = smsDisplayRules.state.value ?: return
        val reviewState = appReviewRules.state.value ?: return

        when {
            smsState is SmsDisplayActive -> {
                stateSource.value = DisplaySmsPreferences(timestamp)
            }
            reviewState is AppReviewReady -> {
                stateSource.value = DisplayAppReview(reviewState.userId)
            }
            else -> {
                stateSource.value = DisplayNothing()
            }
        }
    }

    fun setTimestamp(timestamp: Long) {
        this.timestamp.value = timestamp
        // The timestamp is stored first, so if requestReview changes the review state, the
        // resulting publish already sees this timestamp.
        appReviewRules.requestReview()
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled.value = enabled
        smsDisplayRules.setEnabled(enabled)
    }
}

/**
 * Lets observeSources and publishState read getState() as a property; visible only in this file.
 */
private val AppReviewViewModel.state get() = getState()
