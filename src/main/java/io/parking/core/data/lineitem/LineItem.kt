package io.parking.core.data.lineitem

/**
 * One fee of a quote or session, e.g. type "fee" (parking), "convenience", "tax" or "validation".
 */
data class LineItem(
    val type: String,
    val amount: Float
)
