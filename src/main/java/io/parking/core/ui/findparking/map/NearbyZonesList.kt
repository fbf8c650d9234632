/*
 * Only names the two modes; the class keeps no state of its own.
 */
package io.parking.core.ui.findparking.map

/**
 * How the nearby zones list was last narrowed: by a filter on the loaded zones, or by a search for
 * a zone number.
 */
class NearbyZonesList {
    enum class Mode { FILTER, SEARCH }
}
