/*
 * Serializes one zone into a Feature string with Gson's JsonObject.
 */
package io.parking.core.data

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.parking.core.data.zone.Zone

/**
 * The zone as a GeoJSON point feature for the map; its properties carry the zone's id, number,
 * name, whether it is [selected], and [color] as bare hex digits ("RRGGBB").
 */
fun Zone.toGeoJsonItem(selected: Boolean, color: Int): String {
    val geometry = JsonObject().apply {
        addProperty("type", "Point")
        add("coordinates", JsonArray().apply {
            // GeoJSON orders a position with longitude first.
            add(location.lng)
            add(location.lat)
        })
    }
    val properties = JsonObject().apply {
        addProperty("id", id)
        addProperty("number", number)
        addProperty("name", name)
        addProperty("selected", selected)
        // The mask drops the alpha byte, so an opaque 0xFF2196F3 gives "2196F3"; %06X pads with
        // zeros, so 0x00FF00 gives "00FF00".
        addProperty("color", String.format("%06X", color and 0xFFFFFF))
    }
    return JsonObject().apply {
        addProperty("type", "Feature")
        add("geometry", geometry)
        add("properties", properties)
    }.toString()
}
