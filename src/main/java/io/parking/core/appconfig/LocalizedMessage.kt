/*
 * Holds one Gson-parsed message and its locale identifier, and either field may be null.
 */
package io.parking.core.appconfig

import com.google.gson.annotations.SerializedName

data class LocalizedMessage(
    @SerializedName("localeIdentifier") val localeIdentifier: String?,
    @SerializedName("localizedMessage") val message: String?
)
