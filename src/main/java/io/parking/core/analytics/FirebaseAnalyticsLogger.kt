/*
 * Implements the logger by passing each call unchanged to the Firebase Analytics instance obtained
 * from the given context.
 */
package io.parking.core.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsLogger(context: Context) : AnalyticsLogger {

    /**
     * Obtained once per logger and reused for every call.
     */
    private val analytics = FirebaseAnalytics.getInstance(context)

    override fun setCurrentScreen(activity: Activity, screenName: String, screenClass: String?) =
        analytics.setCurrentScreen(activity, screenName, screenClass)

    override fun logEvent(eventName: String, bundle: Bundle?) = analytics.logEvent(eventName, bundle)
}
