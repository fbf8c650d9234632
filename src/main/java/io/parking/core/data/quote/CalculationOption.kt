/*
 * Each value is the string sent as calculation_option in a quote request.
 */
package io.parking.core.data.quote

/**
 * How the server prices a quote: as asked, or for quick park (repeating a recent session).
 */
enum class CalculationOption(val value: String) {
    Standard("standard"),
    QuickPark("quick_park")
}
