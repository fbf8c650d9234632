/*
 * Looks up and upserts a zone's paging row. A null from get means the zone was never paged, unlike
 * a stored row whose nextPage is null.
 */
package io.parking.core.data.query

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class QueryDao {
    @Query("SELECT * FROM queries WHERE zoneId = :zoneId")
    abstract fun get(zoneId: Long): PageQuery?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(query: PageQuery)
}
