/*
 * Reads each key from the active map first, then from the defaults parsed from XML, else gives the
 * empty string. fetch copies the shared remote values and the remote_config.* system properties
 * into a staging map, and activate swaps that map in. One instance is kept whatever FirebaseApp is
 * passed later, unlike Firebase, which keeps one per app.
 */
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for Firebase Remote Config (not served here). Values come from the app's defaults XML
 * (`<defaultsMap><entry><key/><value/></entry></defaultsMap>`), overridden by the "remote" values:
 * those set with [setRemoteValues] and the system properties `remote_config.<key>`. As with the
 * real service, [fetch] takes the remote values and [activate] makes them the ones read.
 */
class FirebaseRemoteConfig private constructor(private val context: Context) {
    private val defaults = ConcurrentHashMap<String, String>()
    private val fetched = ConcurrentHashMap<String, String>()
    private val active = ConcurrentHashMap<String, String>()
    private var settings = FirebaseRemoteConfigSettings.Builder().build()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun setDefaultsResource(resourceId: Int) {
        val parser = context.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = null
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> key?.let { defaults[it] = parser.text }
                }
            }
        }
    }

    /** Takes the current remote values; they are read only after [activate]. */
    fun fetch(): Task<Void> {
        fetched.clear()
        fetched.putAll(remoteValues)
        System.getProperties().stringPropertyNames()
            .filter { it.startsWith(PROPERTY_PREFIX) }
            .forEach { fetched[it.removePrefix(PROPERTY_PREFIX)] = System.getProperty(it) }
        return Tasks.forResult(null)
    }

    /** Makes the fetched values the active ones; true when they changed anything. */
    fun activate(): Task<Boolean> {
        val changed = active != fetched
        active.clear()
        active.putAll(fetched)
        return Tasks.forResult(changed)
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    fun getBoolean(key: String): Boolean = getString(key).trim().lowercase() in TRUE_VALUES

    fun getLong(key: String): Long = getString(key).trim().toLongOrNull() ?: 0L

    companion object {
        private const val PROPERTY_PREFIX = "remote_config."
        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")
        private val remoteValues = ConcurrentHashMap<String, String>()

        @Volatile
        private var instance: FirebaseRemoteConfig? = null

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = getInstance(FirebaseApp.getInstance())

        @JvmStatic
        @Synchronized
        fun getInstance(app: FirebaseApp): FirebaseRemoteConfig =
            instance ?: FirebaseRemoteConfig(app.applicationContext).also { instance = it }

        /** What the "server" holds from now on (a run or test sets it; an empty map clears it). */
        @JvmStatic
        fun setRemoteValues(values: Map<String, String>) {
            remoteValues.clear()
            remoteValues.putAll(values)
        }
    }
}
