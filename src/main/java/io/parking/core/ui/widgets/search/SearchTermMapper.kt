/*
 * Converts the field's character sequence into a String for the search stream.
 */
package io.parking.core.ui.widgets.search

import io.reactivex.functions.Function

internal object SearchTermMapper : Function<CharSequence, String> {
    override fun apply(text: CharSequence): String = if (text.toString().isNotEmpty()) text.toString() else ""
}
