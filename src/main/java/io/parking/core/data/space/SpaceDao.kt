/*
 * Room access to cached spaces and their availability. Reads filter on the updated timestamp, so
 * callers choose how old a cached row may be; inserts replace rows by id.
 */
package io.parking.core.data.space

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
abstract class SpaceDao {

    @Query("DELETE FROM spaces")
    abstract fun deleteAll()

    /**
     * Only rows stored after updated are returned, ordered by number cast to an integer, so "10"
     * follows "9"; numbers that are not numeric cast to 0 in SQLite and sort first.
     */
    @Query("SELECT * From spaces where zoneId = :zoneId AND updated > :updated ORDER BY CAST(number AS INTEGER)")
    abstract fun getAll(zoneId: Long, updated: Long): LiveData<List<Space>>

    @Query("SELECT * From spaces where zoneId = :zoneId  and id = :id LIMIT 1")
    abstract fun getSpace(zoneId: Long, id: Long): LiveData<Space>

    /**
     * Gives no row, and so null, once the stored availability is not newer than updated;
     * SpaceRepository relies on this to expire it.
     */
    @Query("SELECT * From spaces_availability where id = :id AND updated > :updated LIMIT 1")
    abstract fun getSpaceAvailability(id: Long, updated: Long): LiveData<SpaceAvailability>

    @Query("SELECT * From spaces where zoneId = :zoneId  and number = :number LIMIT 1")
    abstract fun getSpaceByNumber(zoneId: Long, number: String): LiveData<Space>

    @Delete
    abstract fun delete(space: Space)

    @Update
    abstract fun update(space: Space)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(space: Space): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(vararg spaces: Space): Array<Long>

    /**
     * Replaces the availability by space id, so each space keeps one row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(spaceAvail: SpaceAvailability)
}
