package io.parking.core.ui.widgets.picker.zone.item

import io.parking.core.data.zone.Zone

/**
 * One pill of the zone picker: a nearby or recent [zone], or a prompt shown as [text].
 */
data class ZonePickerItem(val type: ZonePickerItemType?, val zone: Zone? = null, val text: String? = null)

enum class ZonePickerItemType {
    TYPE_NEARBY,
    TYPE_RECENT,
    // location is off: asks for it
    TYPE_LOCATION,
    // no zone near the user
    TYPE_NO_NEARBY
}
