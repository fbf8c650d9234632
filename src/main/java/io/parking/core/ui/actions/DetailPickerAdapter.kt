/*
 * Shows picker rows, each with an icon, title and sub-detail, in a RecyclerView, and reports taps
 * as PICKER events through the relay that bind uses. Rows come from the items list it reads by
 * position. Both diff callbacks use full Item equality, so a changed row counts as a different
 * item, not an updated one. A tapped Item's ItemType lets the listener tell which choice was made.
 */
package io.parking.core.ui.actions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.ui.widgets.BaseListAdapter

internal class DetailPickerAdapter : BaseListAdapter<DetailPickerAdapter.Item, DetailPickerAdapter.Event>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getOrNull skips binding when items is null or the position is past its end, leaving the
        // holder's old content.
        items?.getOrNull(position)?.let {
            (holder as ItemViewHolder).bind(it)
        }
    }

    /**
     * Identity uses all four fields, so editing a row's text is treated as a remove plus an
     * insert.
     */
    override fun areItemsTheSame(oldItem: Item, newItem: Item) =
            oldItem == newItem

    override fun areContentsTheSame(oldItem: Item, newItem: Item) =
            oldItem == newItem

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_details_picker_item, parent, false))
    }

    /**
     * Declared inner so bind can reach the enclosing adapter's relay.
     */
    internal inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: Item) {
            // The ?. calls let a layout omit the logo or title view without failing.
            itemView.findViewById<ImageView>(ViewIds.logo)?.setImageResource(item.imageResource)
            itemView.findViewById<TextView>(ViewIds.title)?.text = item.title
            itemView.findViewById<TextView>(ViewIds.subDetail).text = item.subDetail
            // The listener is reset on every bind, so a recycled view always emits the item it
            // currently shows.
            itemView.setOnClickListener { relay.onNext(Event(Event.EventType.PICKER, item)) }
        }
    }

    /**
     * data is typed Any?; for PICKER events it holds the tapped Item.
     */
    internal data class Event(val type: EventType, val data: Any?) {

        enum class EventType {
            PICKER
        }
    }

    /**
     * equals and hashCode compare all four fields in declaration order, with the 31 multiplier, so
     * equal items always hash equally.
     */
    internal data class Item(val imageResource: Int, val title: String, val subDetail: String, val type: ItemType) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // The exact-class check makes objects of any other class unequal before fields are
            // compared.
            if (javaClass != other?.javaClass) return false

            other as Item

            if (imageResource != other.imageResource) return false
            if (title != other.title) return false
            if (subDetail != other.subDetail) return false
            return type == other.type
        }

        override fun hashCode(): Int {
            var result = imageResource
            result = 31 * result + title.hashCode()
            result = 31 * result + subDetail.hashCode()
            result = 31 * result + type.hashCode()
            return result
        }

        /**
         * Identifies which detail option a row stands for when its PICKER event reaches the
         * listener.
         */
        enum class ItemType {
            ADD_TIME,
            SMS_ALERTS,
            SET_UP_RECEIPTS,
            EXPORT_RECEIPTS,
            STOP_PARKING
        }
    }
}
