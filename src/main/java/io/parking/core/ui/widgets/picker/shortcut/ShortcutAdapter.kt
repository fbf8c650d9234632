/*
 * Shows rate shortcuts as cards and highlights each card whose duration equals the stored
 * duration. setDuration and clearSelection change that duration and then call updateSelection,
 * which asks the RecyclerView to rebind the matching rows and the previously selected row. On
 * rebind, bind colours each card by comparing its duration with the stored one. Clicks on a card
 * are sent out as that Shortcut through clickSubject.
 */
package io.parking.core.ui.widgets.picker.shortcut

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.data.rate.Rate.Shortcut
import io.parking.core.ui.widgets.BaseListAdapter

class ShortcutAdapter(private val context: Context) : BaseListAdapter<Shortcut, Shortcut>() {

    /**
     * Value that bind compares each card's duration against; clearSelection resets it to null.
     */
    private var duration: Long? = null
    /**
     * Starts at 0, so the first reselection treats index 0 as the previous selection and passes it
     * to notifyItemChanged if a different index matches.
     */
    private var selectedPosition: Int? = 0

    /**
     * Passes every index whose duration equals the current one to notifyItemChanged and keeps the
     * last such index in selectedPosition. If that index moved, the old index is passed to
     * notifyItemChanged too. A null duration matches nothing.
     */
    private fun updateSelection() {
        val currentlySelectedIndex = selectedPosition
        itemList?.forEachIndexed { index, shortcut ->
            val itemDuration = shortcut.duration
            val currentlySelectedDuration = duration
            if (currentlySelectedDuration != null && itemDuration == currentlySelectedDuration) {
                notifyItemChanged(index)
                selectedPosition = index
            }
        }

        // Example: with index 0 selected and a new duration matching only index 2, index 2 is
        // rebound, selectedPosition becomes 2, and then index 0 is rebound here so it loses its
        // highlight.
        if (currentlySelectedIndex != null && currentlySelectedIndex != selectedPosition) {
            notifyItemChanged(currentlySelectedIndex)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getOrNull binds nothing when the position is outside the current list, so the holder
        // keeps its old content.
        itemList?.getOrNull(position)?.let { (holder as ShortcutViewHolder).bind(it) }
    }

    /**
     * Identity and content both compare description only, so two shortcuts with the same
     * description count as the same, unchanged row.
     */
    override fun areItemsTheSame(oldItem: Shortcut, newItem: Shortcut) = oldItem.description == newItem.description

    override fun areContentsTheSame(oldItem: Shortcut, newItem: Shortcut) = oldItem.description == newItem.description

    /**
     * The old row is rebound before both fields are nulled. The following updateSelection finds no
     * match because duration is null, and it has no previous index, so it rebinds nothing more.
     */
    fun clearSelection() {
        selectedPosition?.let { notifyItemChanged(it) }
        duration = null
        selectedPosition = null
        updateSelection()
    }

    fun getDuration() = duration

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShortcutViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_shortcut_item, parent, false)
        return ShortcutViewHolder(view)
    }

    /**
     * Only a changed value triggers updateSelection, so setting the same duration twice rebinds no
     * rows.
     */
    fun setDuration(duration: Long?) {
        if (this.duration != duration) {
            this.duration = duration
            updateSelection()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Every position gets NORMAL whenever the list has items; EMPTY comes back only for a null
        // or empty list.
        return if (itemList.orEmpty().isNotEmpty()) NORMAL else EMPTY
    }

    inner class ShortcutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The click listener and label are set only for a non-null shortcut, but the colouring
         * below runs in both cases. A match uses colorControlNormal with zero elevation; any other
         * card is white, with 1dp converted to pixels for this display.
         */
        fun bind(shortcut: Shortcut?) {
            shortcut?.let { s ->
                itemView.setOnClickListener {
                    clickSubject.onNext(s)
                }
                val labelTextView = itemView.findViewById<TextView>(ViewIds.shortcutName)
                labelTextView.text = s.label
            }
            if (shortcut?.duration == duration) {
                (itemView as CardView).setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorControlNormal))
                (itemView as CardView).elevation = 0F
            } else {
                (itemView as CardView).setCardBackgroundColor(Color.WHITE)
                (itemView as CardView).cardElevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics)
            }
        }
    }

    companion object {
        public const val EMPTY = 0
        public const val NORMAL = 1
    }
}
