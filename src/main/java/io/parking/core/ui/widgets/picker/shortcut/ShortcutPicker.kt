/*
 * Wraps ShortcutAdapter in a CardPicker. The constructor creates the adapter and attaches it,
 * along with an item animator, to the recyclerView child. The duration property and the methods
 * forward to the adapter, so the adapter decides which cards are highlighted.
 */
package io.parking.core.ui.widgets.picker.shortcut

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import io.parking.core.ViewIds
import io.parking.core.data.rate.Rate
import io.parking.core.ui.format.createItemAnimator
import io.parking.core.ui.widgets.base.CardPicker

class ShortcutPicker(context: Context, attrs: AttributeSet) : CardPicker<Rate.Shortcut, ShortcutAdapter, CardPicker.PickerListener<Rate.Shortcut>>(context, attrs) {

    /** The duration of the selected shortcut (set: selects the shortcuts of that duration). */
    var duration: Long?
        get() = adapter?.getDuration()
        set(value) = setDuration(value)

    init {
        adapter = ShortcutAdapter(context)
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator = createItemAnimator()
    }

    fun clearSelection() = adapter?.clearSelection()

    /**
     * Selects by position through CardPicker's click handling rather than by duration.
     */
    fun selectItem(position: Int) = clickItemAt(position)

    /**
     * JvmName gives this method a different JVM name from the generated setter of the duration
     * property, which would otherwise clash as setDuration(Long).
     */
    @JvmName("selectDuration")
    fun setDuration(duration: Long?) {
        adapter?.setDuration(duration)
    }
}
