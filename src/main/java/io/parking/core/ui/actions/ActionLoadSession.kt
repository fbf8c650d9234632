/*
 * Carries a possibly null session resource, which AppReducer stores as the sessionResult event; a
 * null payload leaves state unchanged.
 */
package io.parking.core.ui.actions

import io.parking.core.data.Resource
import io.parking.core.data.session.Session
import io.parking.core.ui.base.Action

data class ActionLoadSession(val resource: Resource<Session>?) : Action<Resource<Session>>(resource)
