/*
 * A user record that Gson maps from snake_case JSON names. Gson skips the JVM-transient field
 * updated by default, so only the repository sets it, as a local save time.
 */
package io.parking.core.data.user

import com.google.gson.annotations.SerializedName

data class User(
    var id: Long? = 0,
    var phone: String?,
    var email: String?,
    var locale: String?,
    var type: String,
    @SerializedName("has_pin")
    var hasPin: Boolean = false,
    @SerializedName("first_name")
    var firstName: String?,
    @SerializedName("last_name")
    var lastName: String?,
    @SerializedName("is_verified")
    var isVerified: Boolean? = false,
    @SerializedName("user_settings")
    var userSettings: UserSettings = UserSettings(),

    @Transient
    var updated: Long = 0,

    @SerializedName("paypal_id")
    var paypalId: Long? = null
) {

    /**
     * The no-arg constructor fills strings with empty text, id and updated with 0, and paypalId
     * with null.
     */
    constructor() : this(0, "", "", "", "", false, "", "", false, UserSettings(), 0, null)
}
