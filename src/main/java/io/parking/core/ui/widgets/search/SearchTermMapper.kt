package io.parking.core.ui.widgets.search

import g.b.f0.e_2

internal object SearchTermMapper : e_2<CharSequence, String> {
    /**
     * Both branches give the text as a String; empty input gives "".
     */
    override fun apply(it: CharSequence): String = if (it.toString().isNotEmpty()) it.toString() else ""
}
