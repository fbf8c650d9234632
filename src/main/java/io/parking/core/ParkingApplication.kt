/*
 * Starts the time-zone data, logging, Firebase, the NTP clock and the support library once per
 * process, then builds the Dagger graph and injects this object. The graph is built last, so
 * anything it creates during injection finds those already set up.
 */
package io.parking.core

import android.app.Application
import com.google.firebase.FirebaseApp
import com.helpshift.Core
import com.jakewharton.threetenabp.AndroidThreeTen
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import io.parking.core.di.DaggerAppComponent
import io.parking.core.utils.NtpClock
import timber.log.Timber
import javax.inject.Inject

/**
 * The app: sets up time zones, logging, remote settings, the NTP clock and support, and injects
 * activities, fragments, services and Conductor controllers from one Dagger graph.
 */
class ParkingApplication : Application(), HasAndroidInjector {

    @Inject lateinit var androidInjector: DispatchingAndroidInjector<Any>

    override fun onCreate() {
        super.onCreate()
        AndroidThreeTen.init(this)
        // Plants the debug tree only when none is planted yet, so a second call does not double
        // every log line.
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
        FirebaseApp.initializeApp(this)
        NtpClock.initNtp(this)
        Core.install(this, null, null, null)
        DaggerAppComponent.builder().application(this).build().inject(this)
    }

    /**
     * Valid only after onCreate, since the lateinit field is set by the inject call at its end.
     */
    override fun androidInjector(): AndroidInjector<Any> = androidInjector
}
