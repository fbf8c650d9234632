/*
 * Wraps SharedPreferences for app-review state. It holds a global last-asked instant and session
 * count, plus per-user reviewed flags and version sets, keyed by appending the user id to a base
 * key.
 */
package io.parking.core.ui.review

import android.content.SharedPreferences

class AppReviewPreferences(private val preferences: SharedPreferences) {
    private companion object {
        const val LAST_INSTANT_ASKED_KEY = "last_instant_asked"
        const val SESSION_COUNT_KEY = "appreview_session_count"
        const val USER_REVIEWED_KEY = "appreview_user_reviewed"
        const val VERSIONS_KEY = "appreview_versions"
    }

    /**
     * For user 42 the key is "appreview_versions42". toMutableSet returns a copy, so addVersion
     * changes the copy and writes it back rather than mutating the set stored in preferences.
     */
    private fun getVersions(userId: Long): MutableSet<String> {
        return (preferences.getStringSet(VERSIONS_KEY + userId.toString(), setOf()) ?: setOf()).toMutableSet()
    }

    /**
     * Both this value and sessionCount read 0 when nothing has been stored yet.
     */
    var lastInstantAsked: Long
        get() = preferences.getLong(LAST_INSTANT_ASKED_KEY, 0L)
        set(lastInstant) {
            preferences.edit().putLong(LAST_INSTANT_ASKED_KEY, lastInstant).apply()
        }

    var sessionCount: Int
        get() = preferences.getInt(SESSION_COUNT_KEY, 0)
        set(count) {
            preferences.edit().putInt(SESSION_COUNT_KEY, count).apply()
        }

    /**
     * Adding a version already in the set leaves it unchanged, and apply writes asynchronously.
     */
    fun addVersion(userId: Long, version: String) {
        val versions = getVersions(userId)
        versions.add(version)
        preferences.edit().putStringSet(VERSIONS_KEY + userId.toString(), versions).apply()
    }

    fun setUserReviewed(userId: Long, reviewed: Boolean) {
        preferences.edit().putBoolean(USER_REVIEWED_KEY + userId, reviewed).apply()
    }
}
