/*
 * A card picker that lists ChargeOption reload amounts through a ReloadAmountAdapter.
 * rechargeAmount passes the chosen amount to the adapter, which highlights the rows with that
 * value.
 */
package io.parking.core.ui.widgets.picker.reloadamount

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import io.parking.core.ViewIds
import io.parking.core.ui.format.createItemAnimator
import io.parking.core.ui.widgets.base.CardPicker

class ReloadAmountPicker(context: Context, attrs: AttributeSet) :
    CardPicker<ReloadAmountPicker.ChargeOption, ReloadAmountAdapter, CardPicker.PickerListener<ReloadAmountPicker.ChargeOption>>(
        context,
        attrs
    ) {
    var rechargeAmount: Float? = null
        set(value) {
            field = value
            // The selection itself lives in the adapter; while adapter is null the value is kept
            // only in this field.
            this.adapter?.selectedAmount = value
        }

    /**
     * Renamed so it does not clash with the setter generated for rechargeAmount.
     */
    @JvmName("setRechargeAmountValue")
    fun setRechargeAmount(amount: Float?) {
        rechargeAmount = amount
    }

    init {
        adapter = ReloadAmountAdapter(context)
        findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            adapter = this@ReloadAmountPicker.adapter
            itemAnimator = createItemAnimator()
        }
    }

    /**
     * Equality covers all three fields, but the adapter matches rows by fee and value and selects
     * them by value alone.
     */
    data class ChargeOption(val fee: Float, val value: Float, val currency: String)
}
