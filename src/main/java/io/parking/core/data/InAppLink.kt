package io.parking.core.data

import com.google.gson.annotations.SerializedName

/**
 * A link the account screen lists (remote setting `in_app_links_json`).
 */
data class InAppLink(
    @SerializedName("title") val title: String?,
    @SerializedName("url") val url: String?
)
