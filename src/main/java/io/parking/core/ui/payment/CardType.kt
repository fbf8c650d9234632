/*
 * Lists the supported payment brands and gives each a display string resource, an icon, an
 * optional regex that a card number must match from its first digits and an optional
 * digit-grouping mask in which each # is one digit. Gson uses the @SerializedName values to map
 * lowercase brand names to constants.
 */
package io.parking.core.ui.payment

import com.google.gson.annotations.SerializedName
import com.passportparking.mobile.buffaloroam.R

enum class CardType constructor(
    val displayName : Int,
    val icon : Int,
    val matchPattern : String?,
    val formatPattern : String?
) {
    @SerializedName("amex")
    AMEX(R.string.american_express, R.drawable.ic_amex, "^3[47].*", "#### ###### #####"),
    AMERICANEXPRESS(R.string.american_express, R.drawable.ic_amex, "^3[47].*", "#### ###### #####"),
    @SerializedName("visa")
    VISA(R.string.visa, R.drawable.ic_visa,  "^4.*", "#### #### #### ####"),
    @SerializedName("mastercard")
    MASTERCARD(R.string.mastercard, R.drawable.ic_mc,"^(5[1-5]|2720|222[1-9]|22[3-9]|2[3-6]|27[01]).*", "#### #### #### ####"),
    @SerializedName("paypal")
    PAYPAL(R.string.paypal, R.drawable.ic_paypal,null, null),
    OTHER(R.string.credit_card, R.drawable.ic_credit_card,null, null),
    @SerializedName("discover")
    DISCOVER(R.string.discover, R.drawable.ic_discover,"(^6011|^65).*", "#### #### #### ####"),
    /**
     * Has a format mask but no match pattern, so it is never found from a card number.
     */
    DINERS(R.string.diners_club, R.drawable.ic_credit_card,null, "#### #### #### ####")
}
