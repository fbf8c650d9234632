/*
 * Reads and writes one preferences key with no copy kept in memory, so every reader sees the last
 * value set. requestInitial emits "" in place of null because Flowable.fromCallable may not emit
 * null.
 */
package io.parking.core.data.auth

import android.content.SharedPreferences
import io.reactivex.Flowable

/**
 * Keeps the access token the server issued at sign-in.
 */
class TokenClient(private val preferences: SharedPreferences) {

    /**
     * Setting null removes the key. apply makes the new value visible to the next get at once,
     * while the disk write follows.
     */
    var token: String?
        get() = preferences.getString(TOKEN, null)
        set(value) = preferences.edit().putString(TOKEN, value).apply()

    /** The stored token, "" when signed out. */
    fun requestInitial(): Flowable<String> = Flowable.fromCallable { token ?: "" }

    fun clear() = preferences.edit().remove(TOKEN).apply()

    companion object {
        private const val TOKEN = "access_token"
    }
}
