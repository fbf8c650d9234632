/*
 * Data class passing a possibly null Rate to the Action<Rate> constructor; equality compares rate.
 */
package io.parking.core.ui.action

import io.parking.core.data.rate.Rate
import io.parking.core.ui.base.Action

data class ActionFetchRatesLoading(val rate: Rate?) : Action<Rate>(rate)
