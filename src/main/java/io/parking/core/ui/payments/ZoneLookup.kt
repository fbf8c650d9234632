/*
 * Adapts ZoneRepository.getZoneById to the arch Function interface, so a zone id can be mapped to
 * the repository's zone LiveData wherever such a Function is accepted.
 */
package io.parking.core.ui.payments

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository

/** Maps a zone id to the zone as the repository loads it. */
class ZoneLookup(private val zoneRepository: ZoneRepository) : Function<Long, LiveData<Resource<Zone>>> {
    override fun apply(zoneId: Long): LiveData<Resource<Zone>> = zoneRepository.getZoneById(zoneId)
}
