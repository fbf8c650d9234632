/*
 * Checks that settings loaded through AppSettingsRepository from Firebase Remote Config can gate
 * the app. Values set with setRemoteValues take effect only on a non-cached load, and
 * DefaultVersionGate then requires an upgrade. A second test swaps in a provider whose subjects
 * the test completes by hand. It shows that two overlapping loads each get their own answer, and
 * that a malformed remote value becomes an ERROR resource.
 */
package io.parking.core.appconfig

import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.parking.core.data.SchedulerPool
import io.parking.core.data.Status
import io.parking.core.data.await
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteAppSettingsTest {
    /**
     * Lazy so that FirebaseApp is initialized on the Robolectric application before getInstance is
     * called. Trampoline schedulers run each load on the calling thread.
     */
    private val repository by lazy {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        AppSettingsRepository(SchedulerPool(Schedulers.trampoline(), Schedulers.trampoline()),
            RemoteAppSettingsProvider(FirebaseRemoteConfig.getInstance()))
    }

    /**
     * Clearing the remote values after each test keeps one test's overrides out of the next.
     */
    @After
    fun clearRemote() = FirebaseRemoteConfig.setRemoteValues(mapOf())

    private fun upgradeRequired(useCache: Boolean): Boolean {
        val settings = repository.loadSettings(useCache).await { it?.status == Status.SUCCESS }!!.data!!
        return DefaultVersionGate().isUpgradeRequired(settings.minVersion, settings.currentVersion, settings.forceUpgradeVersions)
    }

    @Test
    fun remoteMinimumVersionGatesTheAppOnceFetched() {
        assertFalse(upgradeRequired(useCache = false))
        FirebaseRemoteConfig.setRemoteValues(mapOf("min_version" to "9.0", "quick_park_enabled" to "false"))
        // A cached load does not see the new min_version yet; only the fresh fetch on the next
        // line applies it.
        assertFalse(upgradeRequired(useCache = true))
        assertTrue(upgradeRequired(useCache = false))

        val settings = repository.loadSettings(true).await { it?.status == Status.SUCCESS }!!.data!!
        assertFalse(settings.quickParkEnabled)
        assertEquals(2, settings.inAppLinks.size)
    }

    /** A load still answered when an earlier one ends while it waits; a malformed remote setting is a load error. */
    @Test
    fun eachLoadGetsItsOwnAnswerAndAMalformedSettingIsAnError() {
        val settings = repository.loadSettings(true).await { it?.status == Status.SUCCESS }!!.data!!
        val answers = mutableListOf<SingleSubject<AppSettings>>()
        // Each fetch hands back a new subject stored in answers, so the test decides when, and in
        // which order, each load completes.
        val loads = AppSettingsRepository(SchedulerPool(Schedulers.trampoline(), Schedulers.trampoline()), object : AppSettingsProvider {
            override fun fetchSettings(useCache: Boolean) = SingleSubject.create<AppSettings>().also { answers += it }
        })
        val first = loads.loadSettings()
        val second = loads.loadSettings()
        answers[0].onSuccess(settings)
        answers[1].onSuccess(settings)
        assertEquals(Status.SUCCESS, first.await { it?.status == Status.SUCCESS }!!.status)
        // This waits for any state other than LOADING, so the assert checks the data instead of
        // assuming success.
        assertEquals(settings, second.await { it?.status != Status.LOADING }!!.data)

        // Unparseable JSON in in_app_links_json must come back as ERROR with no data.
        FirebaseRemoteConfig.setRemoteValues(mapOf("in_app_links_json" to "[{"))
        val failed = repository.loadSettings(false).await { it?.status != Status.LOADING }!!
        assertEquals(Status.ERROR, failed.status)
        assertNull(failed.data)
    }
}
