/*
 * A compound view that shows one payment item or, when none is set, an add-payment prompt. Setting
 * paymentItem switches child views by the item's type. Cards show a labelled card name, wallets
 * show a name and a balance, and PayPal shows only the icon. Labels use the DisplayType read from
 * the layout attributes at construction. The caret is made visible on every change of item, so
 * hiding it has to come after setting the item.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.Styleables
import io.parking.core.ViewIds

class PaymentSelector(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    enum class DisplayType { SHORT, NORMAL, LONG }

    var paymentItem: PaymentItem? = null
        set(value) {
            field = value

            // A null item shows only the add prompt; the other children keep whatever visibility
            // they already had.
            if (value == null) {
                findViewById<TextView>(ViewIds.addPayment).visibility = View.VISIBLE
                findViewById<ImageView>(ViewIds.walletIcon).visibility = View.GONE
            } else {
                findViewById<TextView>(ViewIds.addPayment).visibility = View.GONE
                findViewById<ImageView>(ViewIds.walletIcon).visibility = View.VISIBLE
            }

            value?.run {
                findViewById<TextView>(ViewIds.cardName).apply {
                    setCompoundDrawablesWithIntrinsicBounds(
                        this@run.getIcon(context),
                        null,
                        null,
                        null
                    )
                    visibility = View.VISIBLE
                }

                // PAYPAL changes nothing further, so it keeps the icon-only card name set above
                // and the wallet icon shown earlier.
                when (value.getType()) {
                    PaymentItem.PaymentItemType.CARD -> {
                        findViewById<RelativeLayout>(ViewIds.walletText).visibility = View.GONE
                        findViewById<TextView>(ViewIds.cardName).visibility = View.VISIBLE
                        findViewById<ImageView>(ViewIds.walletIcon).visibility = View.GONE

                        findViewById<TextView>(ViewIds.cardName).apply {
                            // Label length follows selectorSize, the size chosen in the layout
                            // attributes.
                            text = getLabel(selectorSize, context)
                        }
                    }
                    PaymentItem.PaymentItemType.WALLET, PaymentItem.PaymentItemType.NEW_WALLET -> {
                        findViewById<TextView>(ViewIds.cardName).visibility = View.GONE
                        findViewById<RelativeLayout>(ViewIds.walletText).visibility = View.VISIBLE
                        findViewById<ImageView>(ViewIds.walletIcon).visibility = View.VISIBLE

                        findViewById<TextView>(ViewIds.walletName).apply {
                            text = getLabel(selectorSize, context)
                        }

                        findViewById<TextView>(ViewIds.walletBalance).apply {
                            text = getBalanceText(context)
                        }
                    }
                    PaymentItem.PaymentItemType.PAYPAL -> Unit
                }
            }

            // Runs for null items too, overriding any earlier showCaret call.
            findViewById<ImageView>(ViewIds.caret).visibility = View.VISIBLE
            invalidate()
        }

    var caretVisibility: Int = 0
        set(value) {
            findViewById<ImageView>(ViewIds.caret).apply {
                visibility = value
            }
        }

    /**
     * The property already generates a JVM setter named setPaymentItem with this signature, so
     * Java callers get this one as showPaymentItem.
     */
    @JvmName("showPaymentItem")
    fun setPaymentItem(item: PaymentItem?) {
        paymentItem = item
    }

    /**
     * Renamed for the same reason: it would clash with the generated setter of caretVisibility.
     */
    @JvmName("showCaret")
    fun setCaretVisibility(visibility: Int) {
        caretVisibility = visibility
    }

    /**
     * Stays NORMAL unless the layout sets the attribute. The paymentItem setter reads it each time
     * it builds a label.
     */
    private var selectorSize: DisplayType = DisplayType.NORMAL

    init {
        // The children are inflated first because every setter looks them up with findViewById.
        View.inflate(context, R.layout.view_payment_selector, this)

        context.theme.obtainStyledAttributes(attrs, Styleables.PaymentSelector, 0, 0).apply {
            try {
                // Attribute 0 is an ordinal of DisplayType; a value outside 0 to 2 throws.
                if (hasValue(0)) {
                    selectorSize = DisplayType.values()[getInt(0, 0)]
                }
            } finally {
                // Recycling in finally releases the typed array even when reading the attribute
                // throws.
                recycle()
            }
        }
    }
}
