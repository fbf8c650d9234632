/*
 * Carries a fetched list of spaces, possibly null, into the reducer.
 */
package io.parking.core.ui.action

import io.parking.core.data.space.Space
import io.parking.core.ui.base.Action

data class ActionFetchSpacesLoaded(
    private val spaces: List<Space>?
) : Action<List<Space>>(spaces)
