/*
 * Carries a possibly null session resource for an added validation, which AppReducer stores as
 * both sessionResult and sessionAddTimeRequest.
 */
package io.parking.core.ui.actions

import io.parking.core.data.Resource
import io.parking.core.data.session.Session
import io.parking.core.ui.base.Action

data class ActionAddValidationRequest(val resource: Resource<Session>?) : Action<Resource<Session>>(resource)
