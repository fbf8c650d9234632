/*
 * Extension helpers turn a Card into labels, an expiry string and an icon. When the card has no
 * name, the tail label is used instead. A separate check tests whether an expiry string has two
 * parts.
 */
package io.parking.core.ui.payment

import android.content.Context
import android.graphics.drawable.Drawable
import io.parking.core.data.payments.cards.Card
import io.parking.core.ui.format.filterNotBlank
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

fun Card.getTailLabel() = "* $tail"

fun Card.getDisplayName(): String = name?.toString() ?: getTailLabel()

/**
 * Day 1 only fills the date so month and year can be formatted, e.g. year 2027, month 4 gives
 * 04/27.
 */
fun Card.getExpiryText(): String =
        LocalDate.of(year, month, 1).format(DateTimeFormatter.ofPattern("MM/yy")).toString()

fun Card.getIcon(context: Context): Drawable? = context.getDrawable(fromCard(this).icon)

fun Card.getFullLabel(context: Context): String {
    val type = fromCard(this)
    val displayName = name ?: context.getString(type.displayName)
    return "$displayName - $tail"
}

// A well-formed expiry has exactly two non-blank parts separated by "/"
fun isMalformedExpiry(exp: String) =
        exp.split("/")
                .filterNotBlank()
                .size != 2
