package io.parking.core.data.zone

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

/**
 * Whether a zone takes sessions now, with its notices; [updated] is when it was fetched.
 */
@Entity(tableName = "zones_availability")
@TypeConverters(NotificationTypeConverter::class)
data class ZoneAvailability(
    @PrimaryKey
    val id: Long,
    val isOpen: Boolean,
    val notifications: ArrayList<Notification>?,
    val updated: Long
)
