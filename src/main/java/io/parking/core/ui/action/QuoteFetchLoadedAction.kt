/*
 * Action carrying a Quote that may be null as its payload.
 */
package io.parking.core.ui.action

import io.parking.core.data.quote.Quote
import io.parking.core.ui.base.Action

data class QuoteFetchLoadedAction(val quote: Quote?) : Action<Quote?>(quote)
