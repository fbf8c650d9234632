/*
 * Shows a table of fee line items. setFeesWithTotal appends a TOTAL item, sorts by each type's
 * order, then stores and renders the list. renderFees rebuilds the container with one FeeRowView
 * per item, using the type's layout and label and the current currency code. The header title
 * comes from styled attribute 0 or the title property.
 */
package io.parking.core.ui.widgets.fees

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.Styleables
import io.parking.core.ViewIds
import io.parking.core.data.lineitem.LineItem
import io.parking.core.ui.format.formatCurrency

class FeeView(context: Context, attrs: AttributeSet) :
        TableLayout(context, attrs) {
    private var currencyCode = "USD"
    private fun setFees(fees: List<LineItem>) {
        lineItems = fees
        renderFees()
    }

    // Used to force the 'total' field to order=max() to ensure it is always last after the sort
    fun setFeesWithTotal(currencyCode: String, fees: List<LineItem>, total: Float) {
        // The code is stored before rendering because renderFees formats every amount with it.
        this.currencyCode = currencyCode
        val feeList = fees.toMutableList()
        feeList.add(LineItem(FeeType.TOTAL.toString(), total))
        // Example: FEE, TAX and the total sort to FEE (0), TAX (2), TOTAL (99). sortedBy is
        // stable, so VALIDATION and DISCOUNT, both order 4, keep their input order.
        setFees(feeList.sortedBy { resolveType(it).order })
    }

    fun renderFees() {
        val container = findViewById<LinearLayout>(ViewIds.feesContainer)
        // Clearing first keeps repeated renders from stacking duplicate rows.
        container.removeAllViews()
        lineItems?.forEach {
            val type = resolveType(it)
            val feeItem = FeeRowView(context, type.layoutRes)
            val feeString = formatCurrency(it.amount, currencyCode, context)
            feeItem.bind(feeString, context.getString(type.displayName))
            container.addView(feeItem)
        }
    }

    var title: String? = null
        set(value) {
            field = value
            findViewById<TextView>(ViewIds.headerText).setText(value)
        }

    private var lineItems: List<LineItem>? = null

    private fun resolveType(item : LineItem) : FeeType {
        // The line item's type string is upper-cased and must equal an enum name exactly,
        // otherwise valueOf throws IllegalArgumentException.
        return FeeType.valueOf(item.type.toUpperCase())
    }

    /**
     * Each type carries its row label, row layout and sort position; lower order values render
     * higher.
     */
    enum class FeeType(
            @StringRes val displayName: Int,
            @LayoutRes val layoutRes: Int,
            val order: Int
    ) {
        FEE(R.string.fee_parking, R.layout.view_receipt_item, 0),
        SURCHARGE(R.string.fee_surcharge, R.layout.view_receipt_item, 1),
        TAX(R.string.fee_tax, R.layout.view_receipt_item, 2),
        CONVENIENCE(R.string.fee_convenience, R.layout.view_receipt_item, 3),
        VALIDATION(R.string.fee_validation, R.layout.view_receipt_item, 4),
        DISCOUNT(R.string.fee_validation, R.layout.view_receipt_item, 4),
        ORIGINAL(R.string.fee_original, R.layout.view_receipt_item, 5),
        SMS(R.string.fee_sms, R.layout.view_receipt_item, 6),
        /**
         * TOTAL uses its own row layout, and its order of 99 sorts it after every other type.
         */
        TOTAL(R.string.fee_total, R.layout.view_fee_total_item, 99),
    }

    init {
        View.inflate(context, R.layout.view_fees, this)
        context.theme.obtainStyledAttributes(attrs, Styleables.FeeView, 0, 0).apply {
            try {
                title = getString(0)
            } finally {
                recycle()
            }
        }
    }
}
