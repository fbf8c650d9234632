/*
 * Action carrying a non-null Space as its payload, exposed as space.
 */
package io.parking.core.ui.action

import io.parking.core.data.space.Space
import io.parking.core.ui.base.Action

data class UserPickedSpaceAction(val space: Space) : Action<Space>(space)
