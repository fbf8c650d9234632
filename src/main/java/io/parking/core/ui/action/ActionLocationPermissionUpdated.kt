/*
 * Action whose Boolean payload is the granted flag given at construction.
 */
package io.parking.core.ui.action

import io.parking.core.ui.base.Action

data class ActionLocationPermissionUpdated constructor(
    val granted: Boolean
) : Action<Boolean>(granted)
