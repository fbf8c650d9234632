package io.parking.core.data.quote

import io.parking.core.data.payments.PaymentOption
import org.threeten.bp.OffsetDateTime

/**
 * A priced offer to park in a zone (for a space or vehicle) from [startTime] to [endTime], or to
 * extend session [sessionId]; each of its [paymentOptions] is one way to pay for it.
 */
data class Quote(
    val id: Long,
    val zoneId: Long,
    val spaceId: Long?,
    val vehicleId: Long?,
    val sessionId: Long?,
    val currency: String,
    val timezone: String,
    val startTime: OffsetDateTime,
    val endTime: OffsetDateTime,
    val paymentOptions: List<PaymentOption>?,
    val passportIsMerchantOfRecord: Boolean?
)
