/*
 * Immutable holder for a quote id, zone name and number, spaceOrLPN text and SMS flag.
 */
package io.parking.core.ui.quickpark

data class QuoteInfo(val quoteId: Long, val zoneName: String,
                     val zoneNumber: String, val spaceOrLPN: String, val smsEnabled: Boolean)
