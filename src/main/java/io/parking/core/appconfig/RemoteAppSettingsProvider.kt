/*
 * Supplies app settings from Firebase Remote Config as an Rx Single. The constructor applies the
 * config settings and the bundled defaults. fetchSettings either builds settings from the values
 * already active, or fetches, activates and then builds. Each built object reads most values once
 * at creation, but its get functions read Remote Config again on every call.
 */
package io.parking.core.appconfig

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.InAppLink
import io.reactivex.Single

class RemoteAppSettingsProvider(
    private val remoteConfig: FirebaseRemoteConfig
) : AppSettingsProvider {

    /**
     * Runs before any fetch, so createSettings falls back to the XML defaults when nothing has
     * been fetched yet.
     */
    init {
        remoteConfig.setConfigSettingsAsync(
            FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build())
        remoteConfig.setDefaultsResource(R.xml.config_defaults)
    }

    /**
     * Returns a new anonymous AppSettings on each call, so callers hold a snapshot of the property
     * values at that moment.
     */
    private fun createSettings(): AppSettings = object : AppSettings {

        override val currentVersion = VersionNumber("1.36.0")
        override val minVersion = VersionNumber(remoteConfig.getString("min_version"))
        // Splitting an empty or blank value gives one empty piece, so this list then holds a
        // single VersionNumber of an empty string.
        override val forceUpgradeVersions = remoteConfig.getString("force_upgrade").trim()
            .split(",").map { VersionNumber(it) }

        // Uses the same splitting rule, so an empty value yields a list holding one empty string.
        override fun getEnabledLocales(): List<String> {
            return remoteConfig.getString("enabled_locales").trim().split(",")
        }

        private val termsAndConditionsLink: String? = remoteConfig.getString("terms_and_conditions_link")

        private val privacyPolicyLink: String? = remoteConfig.getString("privacy_policy_link")

        override val inAppLinksEnabled = remoteConfig.getBoolean("in_app_links_enabled")
        // An empty string gives an empty list. Otherwise the value must be a JSON array of
        // InAppLink objects, and a parse failure throws while the settings are built.
        override val inAppLinks: List<InAppLink> = remoteConfig.getString("in_app_links_json")
            ?.let { if (it.isEmpty()) {
                listOf()
            } else {
                Gson().fromJson(remoteConfig.getString("in_app_links_json"),
                                object : TypeToken<List<InAppLink>>() {}.type)
            } } ?: listOf()

        override val quickParkDisabledZoneIds =
            remoteConfig.getString("quick_park_disabled_zone_ids").trim().split(",")

        override val quickParkEnabled = remoteConfig.getBoolean("quick_park_enabled")

        override val helpshiftContactUsEnabled = remoteConfig.getBoolean("helpshift_contact_us_enabled")

        // Falls back to a fixed style URL when the key is empty.
        override val mapboxStyleUrl = remoteConfig.getString("mapbox_style_url")
            ?.let { 
                if (it.isEmpty()) {
                    "mapbox://styles/example-user/MAPBOX_STYLE_ID"
                } else {
                    remoteConfig.getString("mapbox_style_url")
                }
            } ?: "mapbox://styles/example-user/MAPBOX_STYLE_ID"

        override val mapboxPoiJson = remoteConfig.getString("mapbox_poi_json")

        // Parsed like the in-app links: an empty value means no messages, and anything else must
        // be a JSON array of LocalizedMessage.
        override val sessionScreenMessages: List<LocalizedMessage> =
            remoteConfig.getString("session_screen_messages_json")
                ?.let {
                    if (it.isEmpty()) {
                        listOf()
                    } else {
                        Gson().fromJson(
                            remoteConfig.getString("session_screen_messages_json"),
                            object : TypeToken<List<LocalizedMessage>>() {}.type
                        )
                    }
                } ?: listOf()

        override fun getCommonCountries(): List<String> =
            remoteConfig.getString("common_countries").trim().split(",")

        override fun getIsAppReviewsEnabled(): Boolean = remoteConfig.getBoolean("app_reviews_enabled")

        override fun getSessionExpiryWarningThresholdMinutes(): Long =
            remoteConfig.getLong("session_expiry_warning_threshold_minutes")
    }

    override fun fetchSettings(useCache: Boolean): Single<AppSettings> =
        Single.create { emitter ->
            if (useCache) {
                emitter.onSuccess(createSettings())
            } else {
                // The fetch task's completion decides the result. Success activates the values and
                // builds the settings, while failure emits a generic error that does not carry the
                // task's exception.
                remoteConfig.fetch().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        remoteConfig.activate()
                        // Built here, on the listener's thread: a malformed setting goes to onError.
                        try { emitter.onSuccess(createSettings()) } catch (e: Exception) { emitter.onError(e) }
                    } else {
                        emitter.onError(Exception("Remote app settings fetch failed"))
                    }
                }
            }
        }
}
