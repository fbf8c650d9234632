/*
 * Action carrying a nullable Quote payload; same shape as the loaded action.
 */
package io.parking.core.ui.action

import io.parking.core.data.quote.Quote
import io.parking.core.ui.base.Action

data class QuoteFetchLoadingAction(val quote: Quote?) : Action<Quote?>(quote)
