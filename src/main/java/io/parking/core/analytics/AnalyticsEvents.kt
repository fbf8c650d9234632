/*
 * Turns a failed resource or a parking purchase into a named analytics event with a parameter
 * bundle, sent through the logger's logEvent. Both purchase events use the name ecommerce_purchase
 * and differ by item_category. Initial purchases take their times and total from the session, and
 * extensions take them from the extension transaction.
 */
package io.parking.core.analytics

import androidx.core.os.bundleOf
import io.parking.core.data.Resource
import io.parking.core.data.session.Session
import io.parking.core.data.session.Transaction

/**
 * A null error gives a null error_code, and the message is passed on as is.
 */
fun AnalyticsLogger.errorEvent(eventName: String, resource: Resource<*>) =
    logEvent(eventName, bundleOf(
        "error_code" to resource.error?.code,
        "error_message" to resource.message
    ))

fun AnalyticsLogger.parkingPurchasedEvent(session: Session) = logEvent(
    "ecommerce_purchase",
    bundleOf(
        "item_id" to session.id,
        "zone_number" to session.zone.number,
        "start_date" to session.startTime.toString(),
        "end_date" to session.endTime.toString(),
        "currency" to session.currency,
        "value" to session.total,
        "item_category" to "initial"
    )
)

fun AnalyticsLogger.parkingExtendedEvent(session: Session, extensionTransaction: Transaction) = logEvent(
    "ecommerce_purchase",
    bundleOf(
        "item_id" to session.id,
        "zone_number" to session.zone.number,
        "start_date" to extensionTransaction.startTime.toString(),
        "end_date" to extensionTransaction.endTime.toString(),
        "currency" to session.currency,
        "value" to extensionTransaction.total,
        "item_category" to "extension"
    )
)
