/*
 * Action typed to Zone whose constructor always hands its base a null payload.
 */
package io.parking.core.ui.action

import io.parking.core.data.zone.Zone
import io.parking.core.ui.base.Action

class ActionFetchZone : Action<Zone>(null)
