/*
 * Carries a user-updates resource, which AppReducer stores as the userUpdatesRequested event; a
 * null payload changes nothing.
 */
package io.parking.core.ui.actions

import io.parking.core.data.Resource
import io.parking.core.data.user.UserService
import io.parking.core.ui.base.Action

data class ActionUpdateEmailRequest(val resource: Resource<UserService.UserUpdates>?) : Action<Resource<UserService.UserUpdates>>(resource)
