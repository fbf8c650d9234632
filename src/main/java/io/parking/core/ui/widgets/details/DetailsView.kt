/*
 * Turns a list of typed Items into rows. A TITLE item sets the header text, and every other item
 * appends a FeeRowView to the fees container in list order. TIME items are formatted in the item's
 * own time zone, and FEE and TOTAL amounts in their own currency. TOTAL rows use the total layout
 * and the fee_total label. Rows are only ever appended, so binding twice without clearing doubles
 * them.
 */
package io.parking.core.ui.widgets.details

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.ui.format.formatCurrency
import io.parking.core.ui.format.formatDayAndTime
import io.parking.core.ui.widgets.fees.FeeRowView
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId

/**
 * A titled list of detail rows (session data, times, fees and a total) in the fee layout. Rows
 * are added to [ViewIds.feesContainer]; callers clear it before binding again.
 */
class DetailsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * What an [Item]'s data is: TITLE a String, STRING a Pair of label and text, TIME a
     * [TimeRange], FEE a Pair of label and [Amount], TOTAL an [Amount].
     */
    enum class ItemType { TITLE, STRING, TIME, FEE, TOTAL }

    /**
     * data is untyped and cast according to type while binding, so data of the wrong kind throws a
     * ClassCastException there.
     */
    data class Item(val type: ItemType, val data: Any?)

    data class Amount(val amount: Float, val currency: String)

    data class TimeRange(val label: String, val time: OffsetDateTime, val timezone: String)

    init {
        orientation = VERTICAL
        inflate(context, R.layout.view_fees, this)
    }

    fun setDetailItems(items: List<Item>) {
        val container = findViewById<LinearLayout>(ViewIds.feesContainer)
        items.forEach { item ->
            val data = item.data
            when (item.type) {
                // With several TITLE items, each overwrites the last and the final one shows.
                ItemType.TITLE -> findViewById<TextView>(ViewIds.headerText).text = data as String
                // A STRING row's text may be null and shows as empty; its label may be any object
                // and is shown through toString.
                ItemType.STRING -> (data as Pair<*, *>).let { container.addView(row(it.first, it.second as String?)) }
                ItemType.TIME -> (data as TimeRange).let {
                    // The time is shown in the range's own zone, such as "America/Chicago",
                    // whatever zone the phone is in.
                    container.addView(row(it.label, formatDayAndTime(it.time, context, ZoneId.of(it.timezone))))
                }
                ItemType.FEE -> (data as Pair<*, *>).let { container.addView(row(it.first, amount(it.second as Amount))) }
                ItemType.TOTAL -> container.addView(row(context.getString(R.string.fee_total), amount(data as Amount),
                        R.layout.view_fee_total_item))
            }
        }
    }

    private fun amount(value: Amount) = formatCurrency(value.amount, value.currency, context)

    private fun row(label: Any?, text: String?, layout: Int = R.layout.view_receipt_item) =
        FeeRowView(context, layout).apply { bind(text ?: "", label?.toString() ?: "") }
}
