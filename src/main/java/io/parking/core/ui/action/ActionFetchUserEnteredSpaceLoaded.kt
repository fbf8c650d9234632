/*
 * Holds the space looked up from input; null means none was found.
 */
package io.parking.core.ui.action

import io.parking.core.data.space.Space
import io.parking.core.ui.base.Action

data class ActionFetchUserEnteredSpaceLoaded(
    private val space: Space?
) : Action<Space>(space)
