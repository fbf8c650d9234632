/*
 * Adapter that builds a sectioned RecyclerView list of wallets, cards and an optional PayPal
 * entry, each section under a title row. Setting wallets, cards or the PayPal id rebuilds the
 * whole flat list and calls notifyDataSetChanged. The view type is the ItemType ordinal, so
 * onCreateViewHolder and onBindViewHolder choose layouts and casts by that number. Each holder
 * keeps its last bound item in a field, so click listeners registered once in init publish that
 * item through the adapter's subject.
 */
package io.parking.core.ui.payment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.base.SubjectAdapter
import io.parking.core.ui.format.formatCurrency
import io.parking.core.ui.payments.PaymentMethodsAdapter.DisplayItem
import io.parking.core.ui.payments.PaymentMethodsAdapter.DisplayItem.ItemType
import io.parking.core.ui.payments.PaymentMethodsAdapter.HeaderViewHolder
import io.parking.core.ui.widgets.AlphaButton

class PaymentMethodAdapter(private val context: Context) : SubjectAdapter<DisplayItem>() {
    /**
     * Flat list of title and item rows that every override indexes by position. It changes only
     * through setItems, which keeps the view notified.
     */
    private var items = listOf<DisplayItem>()

    private fun setItems(list: List<DisplayItem>) {
        items = list
        notifyDataSetChanged()
    }
    /**
     * Each assignment rebuilds the full list, so setting wallets and then cards rebuilds twice.
     */
    var wallets: List<Wallet> = listOf()
        set (it) {
            field = it
            rebuildItems()
        }
    var cards: List<Card> = listOf()
        set (it) {
            field = it
            rebuildItems()
        }
    private var paypalId: Long? = null

    fun setPaypalId(id: Long?) {
        paypalId = id
        rebuildItems()
    }

    /**
     * Sections come in a fixed order: wallets, cards, then Other with a single PayPal row. Each
     * title is added only when its section has entries. E.g. 2 wallets, no cards and a PayPal id
     * give 5 rows: title, wallet, wallet, title, PayPal.
     */
    private fun rebuildItems() {
        val data = ArrayList<DisplayItem>()

        if (wallets.isNotEmpty()) {
            data += DisplayItem(ItemType.TITLE, context.resources.getString(R.string.my_wallets))
            for (wallet in wallets) {
                data += DisplayItem(ItemType.WALLET, wallet)
            }
        }
        if (cards.isNotEmpty()) {
            data += DisplayItem(ItemType.TITLE, context.resources.getString(R.string.my_credit_cards))
            for (card in cards) {
                data += DisplayItem(ItemType.CARD, card)
            }
        }

        if (paypalId != null) {
            data += DisplayItem(ItemType.TITLE, "Other")
            data += DisplayItem(ItemType.PAYPAL, paypalId)
        }

        setItems(data)
    }

    /**
     * viewType comes from getItemViewType. Any ordinal other than TITLE, CARD or PAYPAL inflates
     * the wallet layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when (viewType) {
            ItemType.TITLE.ordinal -> {
                val lrow = LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.view_list_header, parent, false)
                holder = HeaderViewHolder(lrow)
            }
            ItemType.CARD.ordinal -> {
                val lrow = LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.view_payment_list_row, parent, false)
                holder = CardViewHolder(lrow)
            }
            ItemType.PAYPAL.ordinal -> {
                val lrow = LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.view_paypal_list_row, parent, false)
                holder = PaypalViewHolder(lrow)
            }
            else -> { // ItemType.Wallet
                val lRow = LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.view_wallet_list_row, parent, false)
                holder = WalletViewHolder(lRow)
            }

        }
        return holder
    }

    /**
     * Each cast relies on onCreateViewHolder having built the holder for the same ordinal. It also
     * relies on rebuildItems storing a String for titles, a Wallet, a Card, or a Long for PayPal.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(getItemViewType(position)) {
            ItemType.TITLE.ordinal -> {
                val headerHolder: HeaderViewHolder = holder as HeaderViewHolder
                headerHolder.bindHeader(items[position].data as String)
            }
            ItemType.WALLET.ordinal -> {
                val wallet = items[position].data as Wallet
                val walletHolder = holder as WalletViewHolder
                walletHolder.bind(wallet, context)
            }
            ItemType.CARD.ordinal -> {
                val card = items[position].data as Card
                val cvh = holder as CardViewHolder
                cvh.bind(card, context)
            }
            ItemType.PAYPAL.ordinal -> {
                val pid = items[position].data as Long
                val pvh = holder as PaypalViewHolder
                pvh.setPaypalId(pid)
            }
        }
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].type.ordinal

    inner class WalletViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Read by the click listeners. It is assigned in bind, which runs before the row is shown
         * and can be tapped.
         */
        private lateinit var wallet: Wallet
        fun bind(item: Wallet, context: Context) {
            wallet = item
            itemView.findViewById<TextView>(ViewIds.walletName).text = item.offer.name
            with(itemView.findViewById<TextView>(ViewIds.balance)) {
                text = context.resources.getString(R.string.wallet_balance,
                        formatCurrency(item.balance, item.offer.currency, context))
            }
            // A wallet with a PayPal id stops after the reset and never reaches the card check.
            updateExpiryState(item.card, item.paypal_id != null)
        }

        private fun updateExpiryState(card: Card?, paypal: Boolean) {
            // A reused row goes back to the valid look before the check below.
            itemView.findViewById<TextView>(ViewIds.balance).visibility = View.VISIBLE
            itemView.findViewById<AlphaButton>(ViewIds.walletUpdateButton).visibility = View.INVISIBLE
            itemView.findViewById<TextView>(ViewIds.errorInWallet).visibility = View.INVISIBLE
            if (paypal) {
                return
            }
            // Both a missing card and an expired card hide the balance and show the update button
            // and error text. Only the message differs between the two cases.
            if (card == null || card.isExpired()) {
                itemView.findViewById<TextView>(ViewIds.balance).visibility = View.GONE
                itemView.findViewById<AlphaButton>(ViewIds.walletUpdateButton).visibility = View.VISIBLE
                itemView.findViewById<TextView>(ViewIds.errorInWallet).visibility = View.VISIBLE

                // card?.isExpired() == true is false for a null card, so a null card selects
                // no_funding_source.
                val expiryMessage = if (card?.isExpired() == true)
                    itemView.resources.getString(R.string.funding_source_expired)
                else
                    itemView.resources.getString(R.string.no_funding_source)
                itemView.findViewById<TextView>(ViewIds.errorInWallet).text = expiryMessage
            }
        }

        init {
            // Registered once per holder. Because it reads the wallet field at tap time, a
            // recycled row sends the wallet it was last bound to.
            itemView.setOnClickListener( object : View.OnClickListener {
                override fun onClick(v: View?) {
                    getSubject().onNext(DisplayItem(ItemType.WALLET, wallet))
                }
            })
            (itemView.findViewById(ViewIds.walletUpdateButton) as AlphaButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    getSubject().onNext(DisplayItem(ItemType.WALLET, wallet))
                }

            })

        }
    }

    inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private lateinit var card: Card

        fun bind(item: Card, context: Context) {
            card = item

            itemView.findViewById<TextView>(ViewIds.cardName).text = item.getFullLabel(context)

            itemView.findViewById<ImageView>(ViewIds.cardImage).setImageDrawable(item.getIcon(context))
            // Both branches set visibility, so a recycled row never keeps an expired badge from a
            // previous card.
            if (item.isExpired()) {
                itemView.findViewById<TextView>(ViewIds.expired).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(ViewIds.expired).visibility = View.GONE
            }
        }

        init {
            // Reads card at tap time, so it follows rebinding of a reused holder.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    getSubject().onNext(DisplayItem(ItemType.CARD, card))
                }
            })
            (itemView.findViewById(ViewIds.updateButton) as AlphaButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    getSubject().onNext(DisplayItem(ItemType.CARD, card))
                }
            })
        }
    }

    inner class PaypalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Only stores the id. Nothing in this row's views is filled from data.
         */
        fun setPaypalId(id: Long) {
            paypalId = id
        }

        /**
         * Holds 0 until setPaypalId runs. onBindViewHolder sets it before the row is displayed.
         */
        private var paypalId: Long = 0

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Emits a Long id rather than an object, which matches the data type
                    // rebuildItems stores for PAYPAL rows.
                    getSubject().onNext(DisplayItem(ItemType.PAYPAL, paypalId))
                }
            })
            (itemView.findViewById(ViewIds.updateButton) as AlphaButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    getSubject().onNext(DisplayItem(ItemType.PAYPAL, paypalId))
                }
            })
        }
    }
}
