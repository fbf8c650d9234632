/*
 * Carries a stop-parking response resource; AppReducer stores it and also derives a successful
 * sessionResult from the session in its data.
 */
package io.parking.core.ui.actions

import io.parking.core.data.Resource
import io.parking.core.data.session.SessionService
import io.parking.core.ui.base.Action

data class ActionStopParkingRequest(val resource: Resource<SessionService.StopResponse>?) : Action<Resource<SessionService.StopResponse>>(resource)
