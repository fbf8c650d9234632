package io.parking.core.data.termsconditions

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A terms or privacy document in its version [major].[minor]; [updated] is when it was stored.
 */
@Entity(tableName = "terms")
data class TermsAndConditions(
    val environment: String?,
    val source: String?,
    val type: String?,
    @PrimaryKey
    val id: String,
    val major: Long,
    val minor: Long,
    val content: String?,
    val title: String?,
    val updated: Long
)
