/*
 * Converts both ways between OffsetDateTime and text, for Room columns and for ApiGson; null maps
 * to null in both directions.
 */
package io.parking.core.data.db

import androidx.room.TypeConverter
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Stores times as ISO-8601 text with their offset, which SQLite's datetime() can read.
 */
object DateTypeConverter {
    @TypeConverter
    @JvmStatic
    fun fromOffsetDateTime(date: OffsetDateTime?): String? =
        date?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /**
     * Text without an offset makes parse throw a DateTimeParseException.
     */
    @TypeConverter
    @JvmStatic
    fun toOffsetDateTime(value: String?): OffsetDateTime? =
        value?.let { OffsetDateTime.parse(it, DateTimeFormatter.ISO_OFFSET_DATE_TIME) }
}
