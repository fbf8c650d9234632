/*
 * Stores an ArrayList<String> in one column as a JSON array and back, with null mapped to null;
 * the TypeToken keeps the element type that erasure would lose.
 */
package io.parking.core.data.db

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object StringArrayListTypeConverter {
    @TypeConverter
    @JvmStatic
    fun fromArrayList(list: ArrayList<String>?): String? = list?.let { Gson().toJson(it) }

    @TypeConverter
    @JvmStatic
    fun fromString(value: String?): ArrayList<String>? =
        value?.let { Gson().fromJson(it, object : TypeToken<ArrayList<String>>() {}.type) }
}
