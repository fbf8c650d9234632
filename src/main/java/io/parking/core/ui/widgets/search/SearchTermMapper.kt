package io.parking.core.ui.widgets.search

import io.reactivex.functions.Function

internal object SearchTermMapper : Function<CharSequence, String> {
    /**
     * Both branches give the text as a String; empty input gives "".
     */
    override fun apply(it: CharSequence): String = if (it.toString().isNotEmpty()) it.toString() else ""
}
