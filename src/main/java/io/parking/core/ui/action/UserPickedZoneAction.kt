/*
 * Action carrying a non-null Zone as its payload, exposed as zone.
 */
package io.parking.core.ui.action

import io.parking.core.data.zone.Zone
import io.parking.core.ui.base.Action

data class UserPickedZoneAction(val zone: Zone) : Action<Zone>(zone)
