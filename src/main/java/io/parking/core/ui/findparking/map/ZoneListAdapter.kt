/*
 * Binds a list of zones to RecyclerView rows and publishes the tapped zone through the subject
 * inherited from `SubjectAdapter`. Each row shows the location phrase with the zone number, the
 * zone name, and an optional distance whose units follow the locale's country. Replacing the list
 * through `setZones` refreshes every row.
 */
package io.parking.core.ui.findparking.map

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.zone.Zone
import io.parking.core.ui.base.SubjectAdapter
import io.parking.core.ui.format.formatDistanceImperial
import io.parking.core.ui.format.formatDistanceMetric
import io.parking.core.ui.format.getLocale
import java.util.Locale

/**
 * ZoneListAdapter is used to display a list of zones.
 */
class ZoneListAdapter(
    private val locationPhrase: String
) : SubjectAdapter<Zone>() {

    class ZoneViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * Only replaceable through `setZones`, which keeps the list and the row count in step.
     */
    var zones = listOf<Zone>()
        private set
    /**
     * Distances are left blank unless this is true.
     */
    var distanceVisible = false

    override fun getItemCount(): Int = zones.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZoneViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.view_nearby_zones_list_item, parent, false)
        return ZoneViewHolder(view)
    }

    /**
     * Views are looked up with `findViewById` on every bind, since the holder caches only the root
     * view.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ZoneViewHolder) {
            holder.view.findViewById<TextView>(R.id.textZoneNumber).text =
                withLocationPhrase(zones[position].number)
            holder.view.findViewById<TextView>(R.id.textZoneName).text = zones[position].name
            holder.view.findViewById<TextView>(R.id.textZoneDistance).text =
                formatDistance(holder.view.context, zones[position].distance)
            // The listener captures the bind-time position, so it emits whichever zone sits at
            // that index in `zones` when the row is tapped.
            holder.itemView.setOnClickListener {
                getSubject().onNext(zones[position])
            }
        }
    }

    private fun formatDistance(context: Context, distance: Float): String {
        // A distance of exactly 0 is treated as unknown and shown as empty text.
        if (distance != 0f && distanceVisible) {
            val locale = getLocale(context)
            return if (locale.country == Locale.US.country)
                formatDistanceImperial(distance)
            else
                formatDistanceMetric(distance)
        }

        return ""
    }

    /**
     * The phrase comes from the constructor, e.g. phrase "Zone" with number "12" gives "Zone 12".
     */
    private fun withLocationPhrase(number: String): String {
        return "$locationPhrase $number"
    }

    fun setZones(value: List<Zone>) {
        zones = value
        notifyDataSetChanged()
    }

    fun setZonesSortedByDistance(value: List<Zone>) {
        // `sortedBy` returns a new list ordered by ascending distance and keeps the original order
        // among equal distances.
        setZones(value.sortedBy { it.distance })
        notifyDataSetChanged()
    }

}
