package io.parking.core.data.query

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * How far a zone's paged space list has been loaded: the [nextPage] to fetch, null once the last
 * page is in.
 */
@Entity(tableName = "queries")
data class PageQuery(
    @PrimaryKey
    val zoneId: Long,
    val nextPage: Int?
)
