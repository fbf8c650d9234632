/*
 * Models a vehicle as the vehicle API returns it, with its issuing jurisdiction nested inside.
 */
package io.parking.core.data.vehicle

/**
 * A user's vehicle: plate, optional nickname, and where the plate was issued.
 */
data class Vehicle(
    val id: Long,
    val licensePlateNumber: String,
    val nickname: String?,
    val jurisdiction: Jurisdiction
) {
    /**
     * An alias of licensePlateNumber, computed on each read rather than stored, so the two never
     * differ.
     */
    val licensePlate: String get() = licensePlateNumber

    /**
     * A plate's issuer: a country ([countryCode]) and, where plates are issued below it, a
     * [subdivision] code such as "US-NY".
     */
    data class Jurisdiction(
        val name: String,
        val countryCode: String,
        val subdivision: String?
    ) {
        /**
         * "US-NY" gives "NY"; without a subdivision, the country code.
         */
        fun toStateInitials(): String =
            subdivision?.substringAfter("-") ?: countryCode

        /** The name, as the vehicle screens show it. */
        override fun toString() = name
    }
}
