/*
 * An interface for pickers that filter their entries by typed text; setEntryText by default just
 * calls applyFilter.
 */
package io.parking.core.ui.widgets.base

/**
 * A picker that narrows its items to the text the user enters (zone, space or plate).
 */
interface EntryPicker {
    fun applyFilter(filter: String?, exactMatchOnly: Boolean = false)

    fun setEntryText(text: String, exactMatchOnly: Boolean) = applyFilter(text, exactMatchOnly)
}
