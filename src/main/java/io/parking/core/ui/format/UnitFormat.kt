/*
 * Chooses the unit system once, when of is called, and formats every later distance with that
 * system.
 */
package io.parking.core.ui.format

import android.content.Context
import java.util.Locale

/**
 * Distances in the units of the context's locale: miles and feet in the US, kilometres and metres
 * elsewhere.
 */
class UnitFormat private constructor(private val imperial: Boolean) {

    fun format(meters: Float): String =
        if (imperial) formatDistanceImperial(meters) else formatDistanceMetric(meters)

    companion object {
        // Only the country is compared, so any locale with the US country picks imperial.
        fun of(context: Context) = UnitFormat(getLocale(context).country == Locale.US.country)
    }
}
