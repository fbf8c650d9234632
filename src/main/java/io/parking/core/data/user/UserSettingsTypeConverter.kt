/*
 * Lets Room keep UserSettings in one text column as JSON, using the shared ApiGson instance. Null
 * maps to null in both directions.
 */
package io.parking.core.data.user

import androidx.room.TypeConverter
import io.parking.core.data.api.ApiGson

object UserSettingsTypeConverter {
    @TypeConverter
    @JvmStatic
    fun fromUserSettings(settings: UserSettings?): String? = settings?.let { ApiGson.gson.toJson(it) }

    @TypeConverter
    @JvmStatic
    fun toUserSettings(value: String?): UserSettings? =
        value?.let { ApiGson.gson.fromJson(it, UserSettings::class.java) }
}
