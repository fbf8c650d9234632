/*
 * Room entity for the zones table, filled from zone API responses. Location and settings are
 * embedded, so their fields become columns of the zone row itself. paymentMethods is stored
 * through StringArrayListTypeConverter.
 */
package io.parking.core.data.zone

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import io.parking.core.data.db.StringArrayListTypeConverter

/**
 * A parking zone. [type] says how a session names its spot: "lpn" zones take a vehicle, the others
 * a space. [nearby] marks the zones of the last nearby search; [distance] (metres from that search's
 * position) comes with nearby results only and is not stored.
 */
@Entity(tableName = "zones")
@TypeConverters(StringArrayListTypeConverter::class)
class Zone {
    @PrimaryKey
    var id: Long = 0
    var info: String? = null
    var type: String = ""
    var nearby: Boolean = false
    var name: String = ""
    var number: String = ""
    var operatorName: String? = null
    var phoneNumber: String? = null
    var paymentMethods: ArrayList<String>? = null
    var timeZone: String = "UTC"
    /**
     * ZoneRepository sets this to the clock time when it saves a fetch. DAO reads with
     * updatedAfter skip rows older than the cutoff.
     */
    var updated: Long = 0
    @Embedded
    var location: Location = Location()
    @Embedded
    var settings: Settings = Settings()
    /**
     * Room ignores this field, so a zone loaded from the table starts at 0 until
     * ZoneRepository.getNearbyZones sets it.
     */
    @Ignore
    var distance: Float = 0f

    /**
     * Every flag defaults to false, so a flag not set reads as off.
     */
    data class Settings(
        val alphaNumericSpacesEnabled: Boolean = false,
        val extensionsEnabled: Boolean = false,
        val stopParkingEnabled: Boolean = false,
        val smsEnabled: Boolean = false,
        val smsReceiptsEnabledByDefault: Boolean = false,
        val smsRemindersEnabledByDefault: Boolean = false,
        val showInMap: Boolean = false,
        val parkingEnabled: Boolean = false
    )
}
