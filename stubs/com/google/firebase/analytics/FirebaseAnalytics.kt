/*
 * Keeps every event and the last screen name in shared companion state, and sends nothing.
 */
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import java.util.Collections

/**
 * Stand-in for Firebase Analytics (not served here): it records the screens and events it is given
 * (see [events], [currentScreen]) instead of sending them.
 */
class FirebaseAnalytics private constructor() {

    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
        currentScreen = screenName
    }

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    companion object {
        private val instance = FirebaseAnalytics()

        /** Every event logged, oldest first. */
        @JvmStatic
        val events: MutableList<Pair<String, Bundle?>> = Collections.synchronizedList(mutableListOf())

        @JvmStatic
        var currentScreen: String? = null
            private set

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
