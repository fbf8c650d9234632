/*
 * Returns the remote settings as a Single, cached or fresh.
 */
package io.parking.core.appconfig

import io.reactivex.Single

interface AppSettingsProvider {
    /** The settings, fetched anew unless [useCache]. */
    fun fetchSettings(useCache: Boolean): Single<AppSettings>
}
