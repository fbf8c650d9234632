/*
 * Passes a non-null QuoteInfo to Action as its payload.
 */
package io.parking.core.ui.quickpark

import io.parking.core.ui.base.Action

data class ActionQuoteLoaded(val quoteRequest: QuoteInfo) : Action<QuoteInfo>(quoteRequest)
