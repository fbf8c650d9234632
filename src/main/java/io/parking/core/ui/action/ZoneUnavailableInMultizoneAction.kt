/*
 * Action carrying an optional Zone, null when constructed without an argument.
 */
package io.parking.core.ui.action

import io.parking.core.data.zone.Zone
import io.parking.core.ui.base.Action

data class ZoneUnavailableInMultizoneAction(val zone: Zone? = null) : Action<Zone?>(zone)
