/*
 * Carries only the developer-mode flag its builder was given.
 */
package com.google.firebase.remoteconfig

/**
 * Stand-in for Firebase Remote Config's settings (see FirebaseRemoteConfig): kept, not acted on.
 */
class FirebaseRemoteConfigSettings private constructor(val isDeveloperModeEnabled: Boolean) {
    class Builder {
        private var developerMode = false

        fun setDeveloperModeEnabled(enabled: Boolean): Builder = apply { developerMode = enabled }

        fun build() = FirebaseRemoteConfigSettings(developerMode)
    }
}
