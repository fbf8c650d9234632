package io.parking.core.data.space

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import io.parking.core.data.zone.Notification
import io.parking.core.data.zone.NotificationTypeConverter

/**
 * Whether a space can be parked in now, with its notices; [updated] is when it was fetched.
 */
@Entity(tableName = "spaces_availability")
@TypeConverters(NotificationTypeConverter::class)
data class SpaceAvailability(
    @PrimaryKey
    val id: Long,
    val isOpen: Boolean,
    val notifications: ArrayList<Notification>?,
    val updated: Long
)
