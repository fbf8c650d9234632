/*
 * Action for a nullable Zone that always passes null; only its class sets it apart.
 */
package io.parking.core.ui.action

import io.parking.core.data.zone.Zone
import io.parking.core.ui.base.Action

class ZoneEmptyAction : Action<Zone?>(null)
