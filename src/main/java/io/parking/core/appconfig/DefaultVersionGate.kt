/*
 * Requires an upgrade when the running version is below the minimum or is listed for forced
 * upgrade, so 1.36.0 against a minimum of 1.40.0 returns true.
 */
package io.parking.core.appconfig

class DefaultVersionGate : UpdateChecker {

    override fun isUpgradeRequired(minVersion: VersionNumber,
                                   currentVersion: VersionNumber,
                                   forceUpgradeVersions: List<VersionNumber>): Boolean {
        return currentVersion < minVersion || forceUpgradeVersions.contains(currentVersion)
    }
}
