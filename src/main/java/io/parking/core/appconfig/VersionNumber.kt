/*
 * Orders dotted version strings part by part as integers, so 1.36.0 sorts after 1.4.
 */
package io.parking.core.appconfig

import kotlin.math.sign

data class VersionNumber(private val versionString: String) : Comparable<VersionNumber> {
    override fun compareTo(other: VersionNumber): Int {

        val pieces = versionString.split(".")
        val otherPieces = other.versionString.split(".")

        var index = 0
        while (index < pieces.size &&
               index < otherPieces.size &&
               pieces[index] == otherPieces[index]) {

            index += 1
        }

        // The first part that differs decides the order. If one string runs out of parts first,
        // the longer one is greater, so 1.2.1 exceeds 1.2.
        return if (index < pieces.size && index < otherPieces.size) {
            pieces[index].toInt().compareTo(otherPieces[index].toInt()).sign
        } else {
            (pieces.size - otherPieces.size).sign
        }

    }
}
