/*
 * Adds text filtering to the card picker. applyFilter stores the match mode, then the filter text,
 * and the text's setter re-runs refreshItems. refreshItems submits either the subclass's filtered
 * list or all items, then reports the first visible entry to the listener.
 */
package io.parking.core.ui.widgets.base

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.parking.core.ViewIds
import io.parking.core.ui.widgets.BaseListAdapter

abstract class FilterableCardPicker<
        X,
        T  : BaseListAdapter<X, X>,
        L : CardPicker.PickerListener<X>>(
            context: Context,
            attrs: AttributeSet) : CardPicker<X, T, L>(context, attrs), EntryPicker {
    override fun applyFilter(filter: String?, exactMatchOnly: Boolean) {
        // The mode is stored first because assigning filterText refreshes immediately, and
        // filterItems may read exactMatchOnly.
        this.exactMatchOnly = exactMatchOnly
        filterText = filter
    }

    var filterText: String? = null
        set(value) {
            field = value
            refreshItems()
        }

    var exactMatchOnly: Boolean = false

    abstract fun filterItems(items: List<X>?, filter: String?) : List<X>?

    override fun refreshItems() {
        // A null or empty filter, or a null result from filterItems, falls back to the full item
        // list.
        val filtered = filterText?.takeIf { it.isNotEmpty() }?.let { text ->
            items?.let {
                filterItems(items, text)            }
        } ?: items

        adapter?.submitList(filtered)
        // notify the listener of the item now shown first
        (findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager as LinearLayoutManager).apply {
            // If nothing is laid out, this is -1, and the listener receives null.
            val currentIndex = findFirstVisibleItemPosition()
            notifyItemChanged(filtered.getOrNull(currentIndex))
        }
    }
}
