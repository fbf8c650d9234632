/*
 * Decides from the three version settings whether the app must be upgraded. Implementations write
 * only isUpgradeRequired; isUpdateRequired is its alias.
 */
package io.parking.core.appconfig

interface UpdateChecker {
    fun isUpgradeRequired(minVersion: VersionNumber,
                          currentVersion: VersionNumber,
                          forceUpgradeVersions: List<VersionNumber>): Boolean

    fun isUpdateRequired(minVersion: VersionNumber,
                         currentVersion: VersionNumber,
                         forceUpgradeVersions: List<VersionNumber>): Boolean =
        isUpgradeRequired(minVersion, currentVersion, forceUpgradeVersions)
}
