/*
 * Each function forwards its arguments unchanged to the matching AnalyticsLogger method and
 * returns its result, so a caller holding a logger can log an event with one top-level call.
 */
package io.parking.core.analytics

import io.parking.core.data.Resource
import io.parking.core.data.session.Session
import io.parking.core.data.session.Transaction

/*
 * The AnalyticsLogger events of AnalyticsEvents.kt as plain functions.
 */

fun logErrorEvent(analytics: AnalyticsLogger, eventName: String, resource: Resource<*>) =
    analytics.errorEvent(eventName, resource)

fun logParkingPurchasedEvent(analytics: AnalyticsLogger, session: Session) =
    analytics.parkingPurchasedEvent(session)

fun logParkingExtendedEvent(analytics: AnalyticsLogger, session: Session, extensionTransaction: Transaction) =
    analytics.parkingExtendedEvent(session, extensionTransaction)
