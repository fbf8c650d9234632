/*
 * Checks the card-entry rules directly: fromCardNumber's brand from the number's prefix,
 * CreditCardEditText's brand and its CardSpacingSpan gaps, and how ExpirationEditText filters
 * typed digits into MM/YY. The widgets are built from a themed context and an empty attribute set,
 * so no activity is needed.
 */
package io.parking.core.ui.payment

import android.text.Spanned
import android.view.ContextThemeWrapper
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ui.widgets.payment.CardSpacingSpan
import io.parking.core.ui.widgets.payment.CreditCardEditText
import io.parking.core.ui.widgets.payment.ExpirationEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The add-card form's rules: brand from the number, digit groups, the MM/YY expiry. */
@RunWith(RobolectricTestRunner::class)
class CardEntryTest {
    /**
     * AppTheme is applied so the widgets' theme attributes resolve outside an activity.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
    private val attrs = Robolectric.buildAttributeSet().build()

    @Test
    fun brandComesFromTheNumberPrefix() {
        // The number doubles as the assertion message, so a failure names its case. An empty
        // string and an unknown prefix both fall to OTHER.
        mapOf("2221000000000009" to CardType.MASTERCARD, "5105105105105100" to CardType.MASTERCARD,
                "371449635398431" to CardType.AMEX, "6011000990139424" to CardType.DISCOVER,
                "6500000000000002" to CardType.DISCOVER, "4111111111111111" to CardType.VISA,
                "9999" to CardType.OTHER, "" to CardType.OTHER)
                .forEach { (number, type) -> assertEquals(number, type, fromCardNumber(number)) }
    }

    @Test
    fun numberFieldShowsTheBrandAndSpacesTheGroups() {
        val field = CreditCardEditText(context, attrs)
        field.setText("378282246310005")
        assertEquals(CardType.AMEX, field.cardType)
        // "#### ###### #####": gaps after the 4th and 10th digits, no characters added
        val spans = field.text!!.let { text -> text.getSpans(0, text.length, CardSpacingSpan::class.java).map { text.getSpanEnd(it) } }
        assertEquals(listOf(4, 10), spans.sorted())
        assertEquals("378282246310005", field.text.toString())
        field.setText("4111111111111111")
        assertEquals(CardType.VISA, field.cardType)
        // A 16-digit Visa number is expected to get three gaps, grouped 4-4-4-4.
        assertEquals(3, (field.text as Spanned).getSpans(0, 16, CardSpacingSpan::class.java).size)
    }

    @Test
    fun expiryIsTypedAsMonthSlashYear() {
        val field = ExpirationEditText(context, attrs)
        // The expected result pads a lone 4 to a two-digit month and adds the slash.
        field.text!!.append("4")
        assertEquals("04/", field.text.toString())
        field.setText("")
        field.text!!.append("1")
        field.text!!.append("3") // no month 13
        // The 3 is refused, because 13 is not a month, so only "1" remains.
        assertEquals("1", field.text.toString())
        field.text!!.append("2")
        field.text!!.append("2")
        field.text!!.append("7")
        assertEquals("12/27", field.text.toString())
        assertFalse(isMalformedExpiry("12/27"))
        // A month with no year counts as malformed.
        assertTrue(isMalformedExpiry("12/"))
    }
}
