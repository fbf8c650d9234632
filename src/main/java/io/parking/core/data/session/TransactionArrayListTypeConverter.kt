/*
 * Lets Room store a session's transaction list as one JSON text column through ApiGson; null maps
 * to null both ways, and the TypeToken keeps the element type when reading.
 */
package io.parking.core.data.session

import androidx.room.TypeConverter
import com.google.gson.reflect.TypeToken
import io.parking.core.data.api.ApiGson

object TransactionArrayListTypeConverter {
    @TypeConverter
    @JvmStatic
    fun fromArrayList(list: ArrayList<Transaction>?): String? = list?.let { ApiGson.gson.toJson(it) }

    @TypeConverter
    @JvmStatic
    fun fromString(value: String?): ArrayList<Transaction>? =
        value?.let { ApiGson.gson.fromJson(it, object : TypeToken<ArrayList<Transaction>>() {}.type) }
}
