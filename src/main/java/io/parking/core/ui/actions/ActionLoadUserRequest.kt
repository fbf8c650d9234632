/*
 * Carries a possibly null user resource, which AppReducer stores as the userResult event.
 */
package io.parking.core.ui.actions

import io.parking.core.data.Resource
import io.parking.core.data.user.User
import io.parking.core.ui.base.Action

data class ActionLoadUserRequest(val resource: Resource<User>?) : Action<Resource<User>>(resource)
