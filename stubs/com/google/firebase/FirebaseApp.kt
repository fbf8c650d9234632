/*
 * Holds one application context, set by initializeApp and read through getInstance.
 */
package com.google.firebase

import android.content.Context

/**
 * Stand-in for Firebase's app object (Firebase is not served here): it only holds the application
 * context that the Remote Config and Analytics stand-ins read resources with.
 */
class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @Volatile
        private var instance: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp =
            FirebaseApp(context.applicationContext).also { instance = it }

        @JvmStatic
        fun getInstance(): FirebaseApp =
            instance ?: throw IllegalStateException("FirebaseApp.initializeApp(context) was not called")
    }
}
