/*
 * Lets Room keep a zone availability's notices as one JSON text column, using ApiGson. A null list
 * stays null.
 */
package io.parking.core.data.zone

import androidx.room.TypeConverter
import com.google.gson.reflect.TypeToken
import io.parking.core.data.api.ApiGson

object NotificationTypeConverter {
    @TypeConverter
    @JvmStatic
    fun toJsonString(list: ArrayList<Notification>?): String? = list?.let { ApiGson.gson.toJson(it) }

    @TypeConverter
    @JvmStatic
    fun fromJsonString(value: String?): ArrayList<Notification>? =
        value?.let { ApiGson.gson.fromJson(it, object : TypeToken<ArrayList<Notification>>() {}.type) }
}
