/*
 * Stores an optional base-URL override in private preferences and falls back to the packaged
 * resource when none is stored.
 */
package io.parking.core.data.api

import android.content.Context
import com.passportparking.mobile.buffaloroam.R

/**
 * The server's base URL: the `base_url` preference when set (a run or test points it at its
 * server), else the `api_base_url` resource.
 */
object ApiSettings {
    private const val PREFERENCES = "api_settings"
    private const val BASE_URL = "base_url"

    @JvmStatic
    fun getBaseUrl(context: Context): String =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(BASE_URL, null)
            ?: context.getString(R.string.api_base_url)

    @JvmStatic
    fun setBaseUrl(context: Context, url: String?) {
        // Passing null removes the key, so the resource value applies again. apply updates memory
        // at once and writes to disk later.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(BASE_URL, url).apply()
    }
}
