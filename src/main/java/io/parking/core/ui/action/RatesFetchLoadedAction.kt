/*
 * Action carrying a nullable Rate as its payload, exposed as rate.
 */
package io.parking.core.ui.action

import io.parking.core.data.rate.Rate
import io.parking.core.ui.base.Action

data class RatesFetchLoadedAction(val rate: Rate?) : Action<Rate?>(rate)
