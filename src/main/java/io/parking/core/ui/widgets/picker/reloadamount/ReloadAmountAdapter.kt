/*
 * A RecyclerView adapter that lists reload amounts as cards, each showing its value formatted in
 * its own currency. Selection is tracked by value. Setting selectedAmount redraws the matching
 * rows and the previously selected row, and bind colours each row by comparing its value with
 * selectedAmount. Tapping a card emits its ChargeOption through the base adapter's click subject.
 * ReloadAmountPicker drives the selection through its rechargeAmount.
 */
package io.parking.core.ui.widgets.picker.reloadamount

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.ui.format.formatCurrency
import io.parking.core.ui.widgets.BaseListAdapter
import io.parking.core.ui.widgets.picker.reloadamount.ReloadAmountPicker.ChargeOption

class ReloadAmountAdapter(private val context: Context) :
    BaseListAdapter<ChargeOption, ChargeOption>() {
    var selectedAmount: Float? = null
        set(value) {
            // An unchanged value returns early, so repeated sets redraw nothing.
            if(value != field) {
                field = value
                updateSelection()
            }
        }

    /**
     * Position of the highlighted row after the last update, or null; it is kept so that row can
     * be redrawn when the selection moves.
     */
    private var selectedIndex: Int? = null
    private fun updateSelection() {
        val old = selectedIndex
        // Reset first so that a missing list, or a list with no match, leaves it null.
        selectedIndex = null
        currentList?.run {
            // Every item whose value matches is redrawn; with duplicate values selectedIndex ends
            // on the last match. A null amount matches nothing, so only the old row is cleared.
            forEachIndexed { i, offer ->
                if(offer.value == selectedAmount) {
                    notifyItemChanged(i)
                    selectedIndex = i
                }
            }
            // With values 5, 10 and 20, moving from 5 to 10 redraws row 1 and sets selectedIndex
            // to 1. It then redraws row 0 so its highlight is cleared.
            if(old != null && old != selectedIndex) {
                notifyItemChanged(old)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        currentList?.getOrNull(position)?.run {
            (holder as ReloadAmountViewHolder).bind(this)
        }
    }

    /**
     * Rows are matched by fee and value only. Currency is not compared, so options that differ
     * only in currency count as the same item.
     */
    override fun areItemsTheSame(oldItem: ChargeOption, newItem: ChargeOption): Boolean =
        oldItem.fee == newItem.fee && oldItem.value == newItem.value

    /**
     * This uses the same test as areItemsTheSame, so an item judged the same is never rebound as
     * changed content.
     */
    override fun areContentsTheSame(oldItem: ChargeOption, newItem: ChargeOption): Boolean =
        oldItem.fee == newItem.fee && oldItem.value == newItem.value

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ReloadAmountViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(R.layout.view_wallet_reload_amount_item, parent, false)
        )

    /**
     * Returns 1 for a non-empty list and 0 for an empty or null one; onCreateViewHolder ignores
     * the type and always builds a card.
     */
    override fun getItemViewType(position: Int): Int =
        when ((currentList ?: emptyList()).isNotEmpty()) {
            true -> 1
            false -> 0
        }

    inner class ReloadAmountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Both branches set colour and elevation because recycled views still carry the previous
         * row's look.
         */
        fun bind(reloadAmount: ChargeOption): Unit =
            with(itemView.findViewById<TextView>(ViewIds.reloadValue)) {
                text = formatCurrency(
                    reloadAmount.value,
                    reloadAmount.currency,
                    this@ReloadAmountAdapter.context
                )
                // The listener is replaced on each bind so it emits the option now bound rather
                // than one from an earlier position.
                itemView.setOnClickListener { clickSubject().onNext(reloadAmount) }

                when {
                    // Exact float equality: every row whose value equals selectedAmount is
                    // highlighted, and a null selectedAmount highlights none.
                    reloadAmount.value == selectedAmount -> {
                        itemView.apply {
                            (this as CardView).setCardBackgroundColor(
                                ContextCompat.getColor(
                                    this@ReloadAmountAdapter.context,
                                    R.color.colorControlNormal
                                )
                            )
                            this.elevation = 0f
                        }
                    }
                    else -> {
                        itemView.apply {
                            (this as CardView).setCardBackgroundColor(Color.WHITE)
                            // 1 dp converted to pixels with the display density, for example 2 px
                            // at a density of 2.
                            cardElevation = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                1f,
                                this@ReloadAmountAdapter.context.resources.displayMetrics
                            )
                        }
                    }
                }
            }
    }

}
