/*
 * Converts SmsPreferences to and from a JSON boolean for Gson. Reading takes the element as a
 * boolean, so true gives ENABLED and false gives DISABLED, and NEVER_SET never comes back from
 * JSON through this adapter.
 */
package io.parking.core.data.user

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class SmsPreferencesTypeAdapter : JsonDeserializer<SmsPreferences>, JsonSerializer<SmsPreferences> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): SmsPreferences {
        try {
            // Only the exact SmsPreferences class is handled; any other type skips this block and
            // reaches the IllegalArgumentException below.
            if (typeOfT === SmsPreferences::class.java) {
                return SmsPreferences.parse(json.asBoolean)
            }
        } catch (e: Exception) {
            // A failure to read the element as a boolean surfaces as a JsonParseException.
            throw JsonParseException(e)
        }
        throw IllegalArgumentException("Unexpected Format: $typeOfT")
    }

    override fun serialize(src: SmsPreferences, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // Writes the result of isEnabled() as a JSON boolean primitive.
        return JsonPrimitive((src.isEnabled()))
    }
}
