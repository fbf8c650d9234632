// Stand-in for Google Play services' fused location (com.google.android.gms.location,
// play-services-location): its client needs the Play services app, which this host lacks. The
// client answers from the device's android.location.LocationManager; only the members the app
// calls are here.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    @JvmStatic
    fun getSettingsClient(context: Context) = SettingsClient(context)
}

private fun Context.locationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.locationManager()

    /** The most recent location any provider knows (null when none); fails without permission. */
    val lastLocation: Task<Location>
        @SuppressLint("MissingPermission")
        get() = try {
            Tasks.forResult<Location>(manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }

    /** Updates from GPS for high accuracy, else from the network provider, on [looper] (null: main). */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> = try {
        // Only high accuracy picks GPS here, and fastestInterval is never used; Play services
        // blends providers and honours the fastest interval.
        val provider = if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER
            else LocationManager.NETWORK_PROVIDER
        manager.requestLocationUpdates(provider, request.interval, 0f, listeners.getOrPut(callback) {
            object : LocationListener {
                override fun onLocationChanged(location: Location) = callback.onLocationResult(LocationResult(listOf(location)))
                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }
        }, looper ?: Looper.getMainLooper())
        Tasks.forResult(null)
    } catch (e: RuntimeException) {
        Tasks.forException(e)
    }

    /** Stops the updates requested for [callback], from whichever client asked for them. */
    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    private companion object {
        val listeners = ConcurrentHashMap<LocationCallback, LocationListener>()
    }
}

/**
 * A location-settings check fails here with an IllegalStateException, not the ApiException Play
 * services gives, so no resolution can be started from it.
 */
class SettingsClient internal constructor(context: Context) {
    private val manager = context.locationManager()

    /** Succeeds when location is on, else fails. */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<Void> =
        if (request.requests.isEmpty() || manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) Tasks.forResult(null)
        else Tasks.forException(IllegalStateException("Location is off"))
}

class LocationRequest {
    var priority = PRIORITY_BALANCED_POWER_ACCURACY
        private set
    /**
     * Defaults here are one minute and ten seconds; Play services' LocationRequest.create() starts
     * at one hour and ten minutes.
     */
    var interval = 60_000L
        private set
    var fastestInterval = 10_000L
        private set

    fun setPriority(priority: Int) = apply { this.priority = priority }

    fun setInterval(millis: Long) = apply { interval = millis }

    fun setFastestInterval(millis: Long) = apply { fastestInterval = millis }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create() = LocationRequest()
    }
}

open class LocationCallback {
    open fun onLocationResult(result: LocationResult?) {}
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? = locations.lastOrNull()
}

class LocationSettingsRequest private constructor(val requests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { requests.add(request) }

        fun build() = LocationSettingsRequest(requests)
    }
}
