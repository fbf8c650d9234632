/*
 * Room DAO for the zones and zones_availability tables. Its LiveData reads refresh when those
 * tables change. The updatedAfter cutoffs let callers treat rows that are too old as missing.
 */
package io.parking.core.data.zone

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class ZoneDao {

    /**
     * Keeps the zones and only drops their nearby mark, so they still serve lookups by id or by
     * number.
     */
    @Query("UPDATE zones SET nearby = 0")
    abstract fun clearNearbyZones()

    @Query("DELETE FROM zones")
    abstract fun deleteAllZones()

    /**
     * Emits null when the row is missing or too old. The cutoff stays fixed for the life of the
     * returned LiveData.
     */
    @Query("SELECT * FROM zones WHERE id = :id AND updated > :updatedAfter")
    abstract fun findById(id: Long, updatedAfter: Long): LiveData<Zone>

    @Query("SELECT * FROM zones WHERE id = :id")
    abstract fun findByIdAsEntity(id: Long): Zone?

    @Query("SELECT * FROM zones WHERE number = :number AND updated > :updatedAfter")
    abstract fun findByNumber(number: String, updatedAfter: Long): LiveData<List<Zone>>

    @Query("SELECT * From zones ORDER BY number ASC ")
    abstract fun getAll(): LiveData<List<Zone>>

    @Query("SELECT * From zones WHERE nearby = 1")
    abstract fun getNearbyZones(): LiveData<List<Zone>>

    /**
     * The row must be strictly newer than updatedAfter. ZoneRepository passes now minus 60 000 ms,
     * so a row saved a minute ago no longer matches.
     */
    @Query("SELECT * FROM zones_availability WHERE id = :id AND isOpen IS NOT NULL AND updated > :updatedAfter LIMIT 1")
    abstract fun getZoneAvailability(id: Long, updatedAfter: Long): LiveData<ZoneAvailability>

    @Query("SELECT * FROM zones WHERE id = :id")
    abstract fun getZoneById(id: Long): Zone?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(zones: List<Zone>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(zone: Zone)

    /**
     * REPLACE keeps at most one availability row per zone id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(zoneAvailability: ZoneAvailability)

    /**
     * Makes [zones] the nearby set: the earlier nearby flags are cleared, then these are stored
     * marked nearby.
     */
    @Transaction
    open fun updateNearby(zones: List<Zone>) {
        // Clearing first un-marks zones that dropped out of the new results. The @Transaction
        // keeps readers from seeing the set half-changed.
        clearNearbyZones()
        // This changes the caller's own objects, so their nearby is true after the call.
        zones.forEach { it.nearby = true }
        insert(zones)
    }
}
