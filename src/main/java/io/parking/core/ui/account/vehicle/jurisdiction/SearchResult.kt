/*
 * A value for a chosen issuing place: toString returns only the name, and jurisdictionCode gives
 * null for a null or empty stateCode, so "US" with "" gives null.
 */
package io.parking.core.ui.account.vehicle.jurisdiction

/**
 * A place plates are issued in: a country ([code]) or one of its states or provinces
 * ([stateCode], e.g. "NY" in the "US").
 */
data class SearchResult(val name: String, val countryCode: String, val stateCode: String?) {

    fun code() = countryCode

    /** The subdivision code the server takes ("US-NY"); null for a whole country. */
    fun jurisdictionCode() = stateCode?.takeIf { it.isNotEmpty() }?.let { "$countryCode-$it" }

    override fun toString() = name
}
