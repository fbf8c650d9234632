package io.parking.core.ui.widgets.picker.zone

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.data.zone.Zone
import io.parking.core.ui.format.createItemAnimator
import io.parking.core.ui.widgets.BaseListAdapter
import io.parking.core.ui.widgets.base.CardPicker
import io.parking.core.ui.widgets.base.FilterableCardPicker
import io.parking.core.ui.widgets.picker.zone.item.ZonePickerItem
import io.parking.core.ui.widgets.picker.zone.item.ZonePickerItemType

/**
 * The nearby and recent zones as pills, narrowed to the zone number being entered. Without
 * location it offers to turn location on; with no zone to show, a "no zones nearby" pill.
 */
class ZonePicker(context: Context, attrs: AttributeSet) :
        FilterableCardPicker<ZonePickerItem, ZonePicker.Adapter, ZonePicker.Listener>(context, attrs) {

    private var locationEnabled = true
    private var nearbyZones: List<Zone> = emptyList()
    private var recentZones: List<Zone> = emptyList()

    init {
        adapter = Adapter()
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator = createItemAnimator()
    }

    fun setLocationEnabled(enabled: Boolean) {
        locationEnabled = enabled
        rebuild()
    }

    fun setNearbyZones(zones: List<Zone>) {
        nearbyZones = zones
        rebuild()
    }

    fun setRecentZones(zones: List<Zone>) {
        recentZones = zones
        rebuild()
    }

    fun setZoneEntryText(text: String?) = applyFilter(text)

    private fun rebuild() {
        items = nearbyZones.map { ZonePickerItem(ZonePickerItemType.TYPE_NEARBY, it) } +
                recentZones.filter { recent -> nearbyZones.none { it.id == recent.id } }
                        .map { ZonePickerItem(ZonePickerItemType.TYPE_RECENT, it) } +
                when {
                    !locationEnabled -> listOf(ZonePickerItem(ZonePickerItemType.TYPE_LOCATION,
                            text = context.getString(R.string.my_location)))
                    nearbyZones.isEmpty() -> listOf(ZonePickerItem(ZonePickerItemType.TYPE_NO_NEARBY,
                            text = context.getString(R.string.no_nearby_zones)))
                    else -> emptyList()
                }
    }

    /** The zones whose number starts with the entered one. */
    override fun filterItems(items: List<ZonePickerItem>?, filter: String?): List<ZonePickerItem>? =
            items?.filter { it.zone?.number?.startsWith(filter ?: "") == true }

    inner class Adapter : BaseListAdapter<ZonePickerItem, ZonePickerItem>() {

        override fun areItemsTheSame(oldItem: ZonePickerItem, newItem: ZonePickerItem) =
                oldItem.type == newItem.type && oldItem.zone?.id == newItem.zone?.id

        override fun areContentsTheSame(oldItem: ZonePickerItem, newItem: ZonePickerItem) = oldItem == newItem

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.view_space_picker_item, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = getItem(position)
            holder.itemView.findViewById<TextView>(ViewIds.titleTextView).text =
                    item.zone?.let { "${it.number} ${it.name}" } ?: item.text
            holder.itemView.setOnClickListener {
                if (item.type == ZonePickerItemType.TYPE_LOCATION) listener?.onLocationPromptShown()
                clickSubject.onNext(item)
            }
        }
    }

    interface Listener : CardPicker.PickerListener<ZonePickerItem> {
        fun onLocationPromptShown()

        fun onZoneSelected(item: ZonePickerItem)

        fun onPickerDismissed()

        fun onZoneTitleChanged(item: ZonePickerItem?)

        override fun onItemClicked(item: ZonePickerItem) = onZoneSelected(item)

        override fun onItemChanged(item: ZonePickerItem?) = onZoneTitleChanged(item)

        override fun onEnd() = onPickerDismissed()
    }
}
