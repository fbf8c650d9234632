/*
 * Loads zones by giving NetworkBoundResource four hooks: loadFromDb, shouldFetch, createCall and
 * saveCallResult. Nearby and number searches fetch on every call. A single zone or its
 * availability is fetched only when the DAO's cutoff query finds no recent enough row. Every save
 * stamps rows with NtpClock time, which those cutoffs compare against. Nearby results are then
 * given distances from the user and sorted nearest first.
 */
package io.parking.core.data.zone

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkBoundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import io.parking.core.utils.NtpClock

/**
 * Zones, kept in the database for a few minutes.
 */
class ZoneRepository(
    private val appExecutors: AppExecutors,
    private val zoneDao: ZoneDao,
    private val service: ZoneService
) {
    /** Zones near [location], with their distance from it. */
    fun getNearbyZones(location: Location): LiveData<Resource<List<Zone>>> =
        getNearbyZones(location, location, null)

    /** Zones within [radius] metres of [searchLocation], with their distance from [userLocation]. */
    fun getNearbyZones(searchLocation: Location, userLocation: Location, radius: Int?): LiveData<Resource<List<Zone>>> {
        val zones = object : NetworkBoundResource<List<Zone>, List<Zone>>(appExecutors) {
            override fun saveCallResult(item: List<Zone>) {
                // One timestamp for the whole batch, so all saved rows share the same updated
                // value.
                val now = NtpClock.nowMillis()
                item.forEach { it.updated = now }
                // Replaces the previous nearby set rather than adding to it.
                zoneDao.updateNearby(item)
            }

            // Always fetches, because the results depend on the search position and radius, while
            // the database read only knows which zones were nearby last time.
            override fun shouldFetch(data: List<Zone>?) = true

            // Returns every zone flagged nearby, whatever its age. Until the new results are
            // saved, this is the previous search's set.
            override fun loadFromDb(): LiveData<List<Zone>> = zoneDao.getNearbyZones()

            override fun createCall(): LiveData<ApiResponse<List<Zone>>> =
                service.getNearbyZones(searchLocation.latitude, searchLocation.longitude, radius)
        }.asLiveData()
        // Runs on every emission, cached ones included. Distances are measured from userLocation,
        // not searchLocation, and sorted ascending; for example, zones 300 m and 120 m away come
        // out 120 first. onEach writes distance into the zone objects themselves.
        return Transformations.map(zones) { resource ->
            resource.copy(data = resource.data?.onEach { it.distance = distance(userLocation, it.location) }
                ?.sortedBy { it.distance })
        }
    }

    fun getZoneByNumber(number: String): LiveData<Resource<List<Zone>>> =
        object : NetworkBoundResource<List<Zone>, List<Zone>>(appExecutors) {
            override fun saveCallResult(item: List<Zone>) {
                val now = NtpClock.nowMillis()
                // Copies the stored row's nearby flag, so a number lookup neither removes a zone
                // from the nearby list nor adds one to it. findByIdAsEntity is a synchronous read
                // on the saving thread.
                item.forEach { it.updated = now; it.nearby = zoneDao.findByIdAsEntity(it.id)?.nearby ?: false }
                zoneDao.insert(item)
            }

            override fun shouldFetch(data: List<Zone>?) = true

            // Only rows saved after cachePolicy.minValidTime() are read. Because shouldFetch is
            // always true, a fresh fetch follows anyway.
            override fun loadFromDb(): LiveData<List<Zone>> = zoneDao.findByNumber(number, cachePolicy.minValidTime())

            override fun createCall(): LiveData<ApiResponse<List<Zone>>> = service.getZonesByNumber(number)
        }.asLiveData()

    fun getZoneById(id: Long): LiveData<Resource<Zone>> =
        object : NetworkBoundResource<Zone, Zone>(appExecutors) {
            override fun saveCallResult(item: Zone) {
                item.updated = NtpClock.nowMillis()
                // Copies the nearby flag the same way as getZoneByNumber, for the same reason.
                item.nearby = zoneDao.findByIdAsEntity(item.id)?.nearby ?: false
                zoneDao.insert(item)
            }

            // A null value, from a row that is missing or older than the cutoff, triggers a fetch;
            // otherwise the cached zone is used as it is.
            override fun shouldFetch(data: Zone?) = data == null

            override fun loadFromDb(): LiveData<Zone> = zoneDao.findById(id, cachePolicy.minValidTime())

            override fun createCall(): LiveData<ApiResponse<Zone>> = service.getZone(id)
        }.asLiveData()

    /** Whether the zone is open now; asked again after a minute. */
    fun getZoneAvailability(id: Long): LiveData<Resource<ZoneAvailability>> =
        object : NetworkBoundResource<ZoneAvailability, ZoneAvailability>(appExecutors) {
            override fun saveCallResult(item: ZoneAvailability) {
                // Overwrites the response's updated value with the local save time, so the
                // one-minute age is measured from this save.
                zoneDao.insert(item.copy(updated = NtpClock.nowMillis()))
            }

            override fun shouldFetch(data: ZoneAvailability?) = data == null

            // The cutoff is computed once, when loadFromDb runs. For example, at now = 1 000 000
            // ms the row must be newer than 940 000 ms.
            override fun loadFromDb(): LiveData<ZoneAvailability> =
                zoneDao.getZoneAvailability(id, NtpClock.nowMillis() - AVAILABILITY_MAX_AGE)

            override fun createCall(): LiveData<ApiResponse<ZoneAvailability>> = service.getZoneAvailability(id)
        }.asLiveData()

    /**
     * distanceBetween writes the distance in metres into result[0]. The zone's own Location class
     * shares its name with Android's, hence the fully qualified type.
     */
    private fun distance(from: Location, to: io.parking.core.data.zone.Location): Float {
        val result = FloatArray(1)
        Location.distanceBetween(from.latitude, from.longitude, to.lat, to.lng, result)
        return result[0]
    }

    companion object {
        /**
         * One minute in milliseconds: the maximum age of a cached availability row.
         */
        private const val AVAILABILITY_MAX_AGE = 60_000L
    }
}
