/*
 * Resolves a CardType either from a stored card's type name or from the digits of a card number.
 */
package io.parking.core.ui.payment

import io.parking.core.data.payments.cards.Card
import java.util.Locale
import java.util.regex.Pattern

fun fromCard(card: Card): CardType {
    // Uses the enum constant name rather than the @SerializedName value, so "visa" gives VISA, and
    // any name with no matching constant makes valueOf throw IllegalArgumentException.
    return CardType.valueOf(card.type.uppercase(Locale.ROOT))
}

// Checks the number against each brand's pattern in a fixed order; OTHER when none match.
fun fromCardNumber(cardNumber: String): CardType {
    // Each pattern ends in ".*", so matches() only has to fit the leading digits. For example,
    // "4111..." fails Mastercard, Amex and Discover and then matches "^4.*" to give VISA.
    if (CardType.MASTERCARD.matchPattern?.let {
            Pattern.compile(it).matcher(
                cardNumber
            ).matches()
        } == true) {
        return CardType.MASTERCARD
    }

    if (CardType.AMEX.matchPattern?.let { Pattern.compile(it).matcher(cardNumber).matches() } == true) {
        return CardType.AMEX
    }

    if (CardType.AMERICANEXPRESS.matchPattern?.let {
            Pattern.compile(it).matcher(
                cardNumber
            ).matches()
        } == true) {
        return CardType.AMERICANEXPRESS
    }

    if (CardType.DISCOVER.matchPattern?.let { Pattern.compile(it).matcher(cardNumber).matches() } == true) {
        return CardType.DISCOVER
    }

    if (CardType.VISA.matchPattern?.let { Pattern.compile(it).matcher(cardNumber).matches() } == true) {
        return CardType.VISA
    }

    // An empty or unrecognised number, such as one starting with 1, falls through to OTHER.
    return CardType.OTHER
}
