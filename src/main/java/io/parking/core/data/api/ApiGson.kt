/*
 * Holds a single Gson built once. OffsetDateTime goes through DateTypeConverter, so JSON and the
 * database hold times in the same text form.
 */
package io.parking.core.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import io.parking.core.data.db.DateTypeConverter
import io.parking.core.data.user.SmsPreferences
import io.parking.core.data.user.SmsPreferencesTypeAdapter
import org.threeten.bp.OffsetDateTime

/**
 * The one Gson the app talks to its server with and stores nested objects with: times as
 * ISO-8601 text, SMS preferences as JSON booleans.
 */
object ApiGson {
    /**
     * nullSafe() reads and writes JSON null itself, so the adapter only sees non-null values
     * through Gson. No serializeNulls is set, so null fields are left out of written JSON.
     */
    @JvmStatic
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(OffsetDateTime::class.java, OffsetDateTimeTypeAdapter().nullSafe())
        .registerTypeAdapter(SmsPreferences::class.java, SmsPreferencesTypeAdapter())
        .create()

    private class OffsetDateTimeTypeAdapter : TypeAdapter<OffsetDateTime>() {
        override fun write(out: JsonWriter, value: OffsetDateTime?) {
            out.value(DateTypeConverter.fromOffsetDateTime(value))
        }

        override fun read(reader: JsonReader): OffsetDateTime? =
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                null
            } else {
                // Parsed by the converter Room uses, so a time read from the server can be stored
                // as it came.
                DateTypeConverter.toOffsetDateTime(reader.nextString())
            }
    }
}
