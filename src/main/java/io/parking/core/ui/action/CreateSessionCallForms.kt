/*
 * Each extension forwards to one existing member with the same arguments and adds nothing: start
 * calls startAnimation and stop calls markRestartPending.
 */
package io.parking.core.ui.action

import android.os.Bundle
import io.parking.core.analytics.AnalyticsLogger
import io.parking.core.ui.widgets.LoaderBar

/*
 * Members of other classes in the call forms the create-session screen uses.
 */

fun AnalyticsLogger.log(eventName: String, bundle: Bundle? = null) = logEvent(eventName, bundle)

fun LoaderBar.start() = startAnimation()

fun LoaderBar.stop() = markRestartPending()
