/*
 * Keeps the current user and stores their review progress in AppReviewPreferences. setUserId must
 * be called first; until then, or after it is set to null, openStore, reopenStore and onReviewDone
 * do nothing. Opening the store records the app version code, and onReviewDone marks the user
 * reviewed.
 */
package io.parking.core.ui.review

import io.parking.core.ui.format.AppInfo

class ReviewLauncher(
    private val preferences: AppReviewPreferences,
    private val appInfo: AppInfo
) {
    private var userId: Long? = null

    private fun saveStoreOpen(id: Long) {
        // Records the version code, as text, against this user.
        preferences.addVersion(id, appInfo.versionCode.toString())
    }

    private fun markReviewed(id: Long) {
        preferences.setUserReviewed(id, true)
    }

    fun openStore() {
        userId?.let { saveStoreOpen(it) }
    }

    fun getMarketUrl(): String {
        return String.format("market://details?id=%s", appInfo.packageName)
    }

    fun onReviewDone() {
        userId?.let { markReviewed(it) }
    }

    fun reopenStore() {
        userId?.let { saveStoreOpen(it) }
    }

    fun setUserId(id: Long?) {
        userId = id
    }

}
