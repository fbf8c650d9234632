package io.parking.core.data.space

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A numbered space in a zone; [spacePolicy] is the rule text shown for it, if any. [updated] is
 * when it was fetched.
 */
@Entity(tableName = "spaces")
data class Space(
    @PrimaryKey
    val id: Long,
    val zoneId: Long,
    val spacePolicy: String?,
    val number: String,
    val updated: Long
)
