/*
 * Action carrying a possibly null Space while the user-entered space loads.
 */
package io.parking.core.ui.action

import io.parking.core.data.space.Space
import io.parking.core.ui.base.Action

data class ActionFetchUserEnteredSpaceLoading(val space: Space?) :
    Action<Space>(space)
