/*
 * Filterable card picker of parking spaces; the constructor attaches a SpaceAdapter and an item
 * animator to the recyclerView child. filterItems keeps the spaces whose number matches the filter
 * text, either exactly or as a substring depending on exactMatchOnly. hasFilter reports whether
 * any non-blank filter text is set.
 */
package io.parking.core.ui.widgets.picker.space

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator
import io.parking.core.ViewIds
import io.parking.core.data.space.Space
import io.parking.core.ui.format.createItemAnimator
import io.parking.core.ui.widgets.base.CardPicker
import io.parking.core.ui.widgets.base.FilterableCardPicker

class SpacePicker(context: Context, attrs: AttributeSet) : FilterableCardPicker<Space, SpaceAdapter, CardPicker.PickerListener<Space>>(context, attrs) {

    init {
        adapter = SpaceAdapter()
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator = createItemAnimator()
    }

    public override fun filterItems(items: List<Space>?, filterString: String?): List<Space>? {
        // Because of the type check, the swap happens on the first call only; later calls find a
        // FadeInAnimator and leave it in place.
        if (findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator is SlideInUpAnimator) {
            // Swap the item animator while the list is being filtered.
            findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator = FadeInAnimator()
        }
        return items
                ?.filter { space -> exactMatchOnly.let {
                    // A null filter keeps no space, so the result is empty rather than the full
                    // list. With exactMatchOnly, "12" keeps only "12"; without it, "12" also keeps
                    // "112" and "120".
                    if (filterString == null){
                        false
                    } else
                        if (it)
                            (space.number == filterString)
                        else
                            (space.number.contains(filterString))
                }}
    }

    /**
     * Text made only of spaces counts as no filter.
     */
    val hasFilter get() = !filterText.isNullOrBlank()
}
