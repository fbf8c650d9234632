/*
 * Passes a possibly null list of Session values to Action.
 */
package io.parking.core.ui.quickpark

import io.parking.core.data.session.Session
import io.parking.core.ui.base.Action

data class ActionSessionsLoading(val sessions: List<Session>?) : Action<List<Session>?>(sessions)
