/*
 * Separates screen tracking and event logging from any one analytics backend.
 */
package io.parking.core.analytics

import android.app.Activity
import android.os.Bundle

interface AnalyticsLogger {
    fun setCurrentScreen(activity: Activity, screenName: String, screenClass: String?)
    fun logEvent(eventName: String, bundle: Bundle? = null)
}
