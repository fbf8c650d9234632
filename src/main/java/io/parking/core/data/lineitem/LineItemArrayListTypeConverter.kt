/*
 * Stores a line-item list in one column as JSON through ApiGson.gson and back, with null mapped to
 * null. The TypeToken carries ArrayList<LineItem> past erasure, so items read back as LineItem
 * objects rather than generic maps.
 */
package io.parking.core.data.lineitem

import androidx.room.TypeConverter
import com.google.gson.reflect.TypeToken
import io.parking.core.data.api.ApiGson

object LineItemArrayListTypeConverter {
    @TypeConverter
    @JvmStatic
    fun fromArrayList(list: ArrayList<LineItem>?): String? = list?.let { ApiGson.gson.toJson(it) }

    @TypeConverter
    @JvmStatic
    fun fromString(value: String?): ArrayList<LineItem>? =
        value?.let { ApiGson.gson.fromJson(it, object : TypeToken<ArrayList<LineItem>>() {}.type) }
}
