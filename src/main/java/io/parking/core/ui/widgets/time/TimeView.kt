/*
 * Shows a table of trip details: end time, zone name, zone number, and space or plate. Every row
 * is a container that reuses the same label and value ids. Setting a value property writes both
 * the matching lateinit label and the value into its row. The labels and timezone must therefore
 * be assigned before their values, or the access throws. The apply-named functions forward to the
 * properties under distinct JVM names.
 */
package io.parking.core.ui.widgets.time

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TableLayout
import android.widget.TextView
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.ui.format.formatDayAndTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId

class TimeView(context: Context, attrs: AttributeSet) : TableLayout(context, attrs) {

    lateinit var timezone: String

    init {
        inflate(context, R.layout.view_time, this)
    }

    var endTime: OffsetDateTime? = null
        set(value) {
            field = value
            // A null end time removes the row entirely with GONE rather than leaving blank space.
            findViewById<View>(ViewIds.endTimeContainer).visibility = if (value != null) VISIBLE else GONE
            // The label and value are looked up inside the container because every row shares
            // those ids.
            if (value != null) with(findViewById<View>(ViewIds.endTimeContainer)) {
                findViewById<TextView>(ViewIds.label).text = resources.getString(R.string.end_time)
                // Formats in the zone named by timezone. ZoneId.of throws if the timezone is unset
                // or not a valid zone id.
                findViewById<TextView>(ViewIds.value).text =
                    value.formatDayAndTime(context, ZoneId.of(timezone))
            }
        }

    lateinit var zoneNameLabel: String
    /**
     * Assigning this before zoneNameLabel is set throws UninitializedPropertyAccessException.
     */
    var zoneName: String = ""
        set(value) {
            field = value
            with(findViewById<View>(ViewIds.zoneNameContainer)) {
                findViewById<TextView>(ViewIds.label).text = zoneNameLabel
                findViewById<TextView>(ViewIds.value).text = value
            }
        }

    lateinit var zoneNumberLabel: String
    var zoneNumber: String = ""
        set(value) {
            field = value
            with(findViewById<View>(ViewIds.zoneNumberContainer)) {
                findViewById<TextView>(ViewIds.label).text = zoneNumberLabel
                findViewById<TextView>(ViewIds.value).text = value
            }
        }
    lateinit var spaceOrLPNlabel: String
    var spaceOrLPN: String = ""
        set(value) {
            field = value
            with(findViewById<View>(ViewIds.spaceOrVehicleContainer)) {
                findViewById<TextView>(ViewIds.label).text = spaceOrLPNlabel
                findViewById<TextView>(ViewIds.value).text = value
            }
        }

    /**
     * A null zone is ignored, which keeps the previous timezone or leaves it uninitialized.
     */
    @JvmName("applyTimezone") fun setTimezone(zone: String?) { zone?.let { timezone = it } }
    @JvmName("applyEndTime") fun setEndTime(time: OffsetDateTime?) { endTime = time }
    @JvmName("applyZoneNameLabel") fun setZoneNameLabel(label: String) { zoneNameLabel = label }
    @JvmName("applyZoneName") fun setZoneName(name: String) { zoneName = name }
    @JvmName("applyZoneNumberLabel") fun setZoneNumberLabel(label: String) { zoneNumberLabel = label }
    @JvmName("applyZoneNumber") fun setZoneNumber(number: String) { zoneNumber = number }
    @JvmName("applySpaceOrLPNlabel") fun setSpaceOrLPNlabel(label: String) { spaceOrLPNlabel = label }
    @JvmName("applySpaceOrLPN") fun setSpaceOrLPN(text: String) { spaceOrLPN = text }
}
