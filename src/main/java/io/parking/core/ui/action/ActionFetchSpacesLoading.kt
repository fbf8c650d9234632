/*
 * Marks a spaces fetch as under way; the reducer ignores its list.
 */
package io.parking.core.ui.action

import io.parking.core.data.space.Space
import io.parking.core.ui.base.Action

data class ActionFetchSpacesLoading(
    private val spaces: List<Space>?
) : Action<List<Space>>(spaces)
