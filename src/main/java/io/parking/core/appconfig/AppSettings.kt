/*
 * Describes the remote settings as read-only values. Implementations supply the primary properties
 * and the four functions; the alias properties and isAppReviewEnabled are defaults that only read
 * them, so an implementation never has to fill the aliases.
 */
package io.parking.core.appconfig

import io.parking.core.data.InAppLink

/**
 * The app's remote settings: the version gate, feature switches, links and map configuration.
 */
interface AppSettings {
    val currentVersion: VersionNumber
    val minVersion: VersionNumber
    val forceUpgradeVersions: List<VersionNumber>
    val inAppLinksEnabled: Boolean
    val inAppLinks: List<InAppLink>
    val quickParkDisabledZoneIds: List<String>
    val quickParkEnabled: Boolean
    val helpshiftContactUsEnabled: Boolean
    val mapboxStyleUrl: String
    val mapboxPoiJson: String
    val sessionScreenMessages: List<LocalizedMessage>

    fun getEnabledLocales(): List<String>
    fun getCommonCountries(): List<String>
    fun getIsAppReviewsEnabled(): Boolean
    fun getSessionExpiryWarningThresholdMinutes(): Long

    // The same settings under the names other callers use.
    val minimumVersion: VersionNumber get() = minVersion
    /**
     * Returns forceUpgradeVersions unchanged, so callers using either name see one list.
     */
    val platform: List<VersionNumber> get() = forceUpgradeVersions
    val isLinked: Boolean get() = inAppLinksEnabled
    val localizedMessages: List<LocalizedMessage> get() = sessionScreenMessages
    val poiSourceJson: String get() = mapboxPoiJson

    fun isAppReviewEnabled(): Boolean = getIsAppReviewsEnabled()
}
