/*
 * Keeps the local copy of terms documents current. On diskIO, updateAllDocuments checks that a
 * token exists and that the stored user is the one named. It then subscribes to the service and
 * stores each document whose version beats the stored one. getDocuments exposes what is stored as
 * LiveData.
 */
package io.parking.core.data.termsconditions

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.user.UserDao
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.utils.NtpClock
import timber.log.Timber

/**
 * The terms documents the signed-in user has agreed to, kept in the database.
 */
class TermsAndConditionsRepository(
    private val appExecutors: AppExecutors,
    private val dao: TermsAndConditionsDao,
    private val userDao: UserDao,
    private val service: TermsAndConditionsService,
    private val settings: UserSettingsProvider,
    private val tokenClient: TokenClient,
    private val authService: AuthService
) {
    /**
     * Fetches every document for the signed-in user [userId] and stores the ones that are new or
     * of a newer version; returns at once.
     */
    fun updateAllDocuments(userId: Long) = appExecutors.diskIO().execute {
        // Skips when there is no token or a different user id is stored; a missing stored user
        // does not stop the fetch, since the let then yields null.
        if (tokenClient.token.isNullOrEmpty() || userDao.getUserId()?.let { it != userId } == true) return@execute
        // Failures are only logged; the success callback moves back to diskIO, since dao reads and
        // writes must stay off the main thread.
        service.getDocuments().subscribe({ documents ->
            appExecutors.diskIO().execute {
                // One timestamp covers the whole batch, so getDocuments(since) returns all of
                // these documents or none of them.
                val now = NtpClock.nowMillis()
                documents.filter { isNewer(it, dao.get(it.id)) }
                    .forEach { dao.insert(it.copy(updated = now)) }
            }
        }, { Timber.w(it, "Terms documents not updated") })
    }

    /** The documents stored after [since] (milliseconds). */
    fun getDocuments(since: Long = 0): LiveData<List<TermsAndConditions>> = dao.getDocuments(since)

    /**
     * Compares major first, then minor: 2.0 beats 1.9, 1.5 beats 1.4, and an equal version is not
     * stored again.
     */
    private fun isNewer(document: TermsAndConditions, stored: TermsAndConditions?): Boolean =
        stored == null || document.major > stored.major ||
            (document.major == stored.major && document.minor > stored.minor)
}
