/*
 * Actions with no payload pass null as Unit?, so reducers can tell them apart only by type;
 * RefreshSpacesAction carries its flag as both field and payload.
 */
package io.parking.core.ui.action

import io.parking.core.ui.base.Action

/**
 * The zone entry (number pad and zone suggestions) was asked for, so the suggestions are not
 * loaded again.
 */
class ZoneEntryRequestedAction : Action<Unit?>(null)

class ZoneEntryRefreshedAction : Action<Unit?>(null)

/**
 * The spaces of the selected zone are fetched again; [forced] also when they were fetched before.
 */
data class RefreshSpacesAction(val forced: Boolean) : Action<Boolean>(forced)
