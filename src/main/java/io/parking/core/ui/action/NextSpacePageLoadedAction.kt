/*
 * Action carrying the gotPage flag as its Boolean payload for Action.
 */
package io.parking.core.ui.action

import io.parking.core.ui.base.Action

data class NextSpacePageLoadedAction(val gotPage: Boolean) : Action<Boolean>(gotPage)
