/*
 * Builds a sectioned RecyclerView list of payment methods: selected wallets, accepted cards, an
 * optional PayPal row, then cards that are not accepted, each section preceded by a header.
 * Assigning cards, wallets or paypalEnabled rebuilds the list, and assigning items redraws it.
 * walletIds and acceptedTypes are read only during a rebuild, so they must be set before one of
 * those assignments. flags are read when each wallet row binds. Row and button taps push a
 * DisplayItem through the subject from SubjectAdapter.
 */
package io.parking.core.ui.payments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.passportparking.mobile.buffaloroam.R

import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.quote.WalletFlagsOrder
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Zone
import io.parking.core.ui.base.SubjectAdapter
import io.parking.core.ui.format.formatCurrency
import io.parking.core.ui.payments.PaymentMethodsAdapter.DisplayItem.ItemType.*
import io.parking.core.ui.payment.CardType
import io.parking.core.ui.widgets.dim
import io.parking.core.ui.widgets.resetAlpha

import kotlinx.android.synthetic.main.view_list_header.view.*
import kotlinx.android.synthetic.main.view_payment_list_row.view.*
import kotlinx.android.synthetic.main.view_wallet_list_row.view.*

class PaymentMethodsAdapter(private val context: Context) :
    SubjectAdapter<PaymentMethodsAdapter.DisplayItem>() {
    // The PayPal section appears only when this is true and acceptedTypes contains "paypal".
    var paypalEnabled: Boolean = false
        set(value) {
            field = value
            rebuildItems()
        }

    // Every assignment redraws the whole list with notifyDataSetChanged; rows are not compared.
    var items: List<DisplayItem> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var cards: List<Card> = emptyList()
        set(value) {
            field = value
            rebuildItems()
        }
    var wallets: List<Wallet> = ArrayList()
        set(value) {
            field = value
            rebuildItems()
        }

    // When null, or when no wallet id matches, the wallet section and its header are left out.
    var walletIds : List<Long>? = null
    // When null, bindWallet shows no flag-based wallet errors.
    var flags: List<Boolean>? = null

    // When null, both acceptedCards and unacceptedCards are empty, so no card section appears at
    // all.
    var acceptedTypes: List<String>? = null

    val acceptedCards: List<Card>
        get() = cards.filter {
            // The card type is lowercased before lookup, so "VISA" matches only a "visa" entry. A
            // card with a null type throws here.
            acceptedTypes?.contains(it.type!!.toLowerCase()) ?: false
        }

    val selectedWallets: List<Wallet>
        get() {
            return wallets.filter {
                walletIds?.contains(it.id) ?: false
            }
        }

    val unacceptedCards: List<Card>
        get() =
            cards.filter { acceptedTypes?.contains(it.type!!.toLowerCase())?.not() ?: false }
    val isPaypalAccepted: Boolean
        get() = acceptedTypes?.contains("paypal") ?: false


    // Redraws the bound rows but does not rebuild items, so section membership stays unchanged.
    fun onZoneChanged(zone: Zone?) {
        notifyDataSetChanged()
    }

    // A header is added only for a non-empty section. For example, one selected wallet, two
    // accepted cards, PayPal disabled and no unaccepted cards gives five items: header, wallet,
    // header, card, card.
    private fun rebuildItems() {
        val newItems = mutableListOf<DisplayItem>()
        if (selectedWallets.isNotEmpty()) {
            newItems += DisplayItem(TITLE, context.resources.getString(R.string.my_wallets))
            selectedWallets.forEach { newItems += DisplayItem(WALLET, it) }
        }
        if (acceptedCards.isNotEmpty()) {
            newItems += DisplayItem(TITLE, context.resources.getString(R.string.my_credit_cards))
            acceptedCards.forEach { newItems += DisplayItem(CARD, it) }
        }
        if (isPaypalAccepted && paypalEnabled) {
            newItems += DisplayItem(TITLE, "PayPal")
            // The PayPal row carries no data because its layout needs no binding.
            newItems+= DisplayItem(PAYPAL, null)
        }
        if (unacceptedCards.isNotEmpty()) {
            newItems += DisplayItem(TITLE, context.resources.getString(R.string.not_accepted))
            unacceptedCards.forEach {
                newItems += DisplayItem(CARD, it)
            }
        }
        // Goes through the items setter, which triggers the redraw.
        items = newItems
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // PAYPAL has no branch because its row shows fixed content.
        when (getItemViewType(position)) {
            TITLE.ordinal -> (holder as HeaderViewHolder).bindHeader(items[position].data as String)
            WALLET.ordinal -> (holder as WalletViewHolder).bindWallet(
                items[position].data as Wallet,
                context
            )
            // A card in the not-accepted section gets accepted = false, so it is drawn dimmed and
            // cannot be clicked.
            CARD.ordinal ->
                (holder as CardViewHolder).bindCard(
                    items[position].data as Card,
                    context, unacceptedCards.contains(
                        items[position].data
                    ).not()
                )
        }
    }

    // onCreateViewHolder uses the same ordinal to choose the holder, so reordering ItemType keeps
    // the two methods consistent.
    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder = if (viewType == TITLE.ordinal) {
            HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_list_header, parent, false))
        } else if (viewType == CARD.ordinal) {
            CardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_payment_list_row, parent, false))
        } else if (viewType == PAYPAL.ordinal) {
            PayPalViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_paypal_list_row, parent, false))
        }else {
            WalletViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_wallet_list_row, parent, false))
        }
        return holder
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindHeader(headerText: String?) {
            itemView.headerText.text = headerText
        }
    }

    // Declared inner so its listeners can reach the outer adapter's getSubject.
    inner class PayPalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        init {
            itemView.setOnClickListener {
                // The row and its update button emit the same event, so a listener cannot tell
                // which one was tapped.
                getSubject().onNext(DisplayItem(PAYPAL, null))
            }

            itemView.updateButton.setOnClickListener {
                getSubject().onNext(DisplayItem(PAYPAL, null))
            }
        }
    }


    inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set by bindCard; a tap before the first bind would throw
         * UninitializedPropertyAccessException.
         */
        private lateinit var card: Card


        init {
            itemView.setOnClickListener {
                getSubject().onNext(DisplayItem(CARD, card))
            }

            itemView.updateButton.setOnClickListener {
                getSubject().onNext(DisplayItem(CARD, card))
            }
        }

        fun bindCard(item: Card, context: Context, accepted: Boolean) {

            // The uppercased type must name a CardType constant exactly, or valueOf throws
            // IllegalArgumentException.
            val cardType = CardType.valueOf(item.type!!.toUpperCase())
            // If the card has no name, the card type's display name is used instead.
            val name = item.name ?: context.getString(cardType.displayName)
            itemView.cardName.text = "$name - ${item.tail}"
            itemView.cardImage.setImageDrawable(context.getDrawable(cardType.icon))

            card = item

            if (accepted) {
                itemView.cardImage.resetAlpha()
                itemView.cardName.setTextColor(ContextCompat.getColor(context, R.color.textColor))
                // Holders are reused across positions, so each branch resets clickability, colour,
                // alpha and visibility that an earlier card may have changed.
                itemView.isClickable = true
                if (item.isExpired()) {
                    itemView.expired.visibility = View.VISIBLE
                    itemView.updateButton.visibility = View.VISIBLE
                } else {
                    itemView.expired.visibility = View.GONE
                    itemView.updateButton.visibility = View.GONE
                }
            } else {
                // With isClickable false, touches do not reach the row's click listener. The
                // update button is hidden in this branch, so it cannot be tapped either.
                itemView.isClickable = false
                itemView.cardImage.dim(0.5f)
                itemView.cardName.setTextColor(
                    ContextCompat.getColor(
                        context, R.color.onPrimaryVariant
                    )
                )
                itemView.expired.visibility = View.GONE
                itemView.updateButton.visibility = View.GONE
            }
        }
    }

    inner class WalletViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private lateinit var wallet: Wallet
        /**
         * Only showWalletError sets this, and bindWallet clears it, so a reused holder never keeps
         * an older wallet's error.
         */
        var error : WalletError? = null
            private set


        init {
            itemView.setOnClickListener {
                // The error travels as the third field so the receiver can tell what the user
                // needs to fix.
                if(error != null) {
                    getSubject().onNext(DisplayItem(WALLET, wallet, error))
                } else {
                    getSubject().onNext(DisplayItem(WALLET, wallet))
                }
            }
            itemView.walletUpdateButton.setOnClickListener {
                if(error != null) {
                    getSubject().onNext(DisplayItem(WALLET, wallet, error))
                } else {
                    getSubject().onNext(DisplayItem(WALLET, wallet))
                }
            }
        }

        /**
         * A later call overwrites an earlier one, so the last error found in bindWallet is the one
         * shown.
         */
        private fun showWalletError(walletError: WalletError) {
            error = walletError

            itemView.balance.visibility = View.GONE
            itemView.walletUpdateButton.visibility = View.VISIBLE
            itemView.errorInWallet.visibility = View.VISIBLE
            itemView.errorInWallet.text = when(walletError) {
                WalletError.EXPIRED_FUNDING_SOURCE ->
                    itemView.resources.getString(R.string.funding_source_expired)
                WalletError.UNSELECTED_FUNDING_SOURCE ->
                    itemView.resources.getString(R.string.no_funding_source)
                WalletError.UNSELECTED_RELOAD_AMOUNT ->
                    itemView.resources.getString(R.string.select_reload_amount)
            }

        }

        fun bindWallet(wallet: Wallet, context: Context) {
            this.wallet = wallet
            error = null

            itemView.apply {
                balance.visibility = View.VISIBLE
                // INVISIBLE keeps the button and error text taking up space, so the row keeps its
                // height whether or not an error appears.
                walletUpdateButton.visibility = View.INVISIBLE
                errorInWallet.visibility = View.INVISIBLE
                walletName.text = wallet.offer.name
                balance.text =
                    context.resources.getString(R.string.wallet_balance, formatCurrency(wallet.balance, wallet.offer.currency, context))
            }

            val card = wallet.card
            // This runs before the flag checks, so they can replace it. For example, an expired
            // card together with recharge required and auto recharge off ends up showing the
            // reload-amount error.
            if(card != null && card.isExpired()) {
                showWalletError(WalletError.EXPIRED_FUNDING_SOURCE)
            }

            // Flags are indexed by WalletFlagsOrder ordinals; missing entries count as unset
            flags?.let { flags ->
                if(flags.getOrNull(WalletFlagsOrder.RECHARGE_REQUIRED.ordinal) == true &&
                    flags.getOrNull(WalletFlagsOrder.AUTO_RECHARGE_ENABLED.ordinal) != true) {
                    // For example, if RECHARGE_REQUIRED is true and AUTO_RECHARGE_ENABLED is
                    // missing, the second test (!= true) still passes and this error is shown.
                    showWalletError(WalletError.UNSELECTED_RELOAD_AMOUNT)
                } else if(flags.getOrNull(WalletFlagsOrder.HAS_FUNDING_SOURCE.ordinal) == false && wallet.card == null) {
                    showWalletError(WalletError.UNSELECTED_FUNDING_SOURCE)
                }
            }
        }
    }

    // Used both as a list row and as a click event. data holds a header String, Wallet, Card or
    // null depending on type, and error holds a WalletError only on wallet click events.
    data class DisplayItem(
        val type: ItemType,
        val data: Any?,
        val error : Any? = null
    ) {
        enum class ItemType {
            WALLET, TITLE, CARD, PAYPAL
        }
    }

    // Each value selects the message text that showWalletError shows under the wallet.
    enum class WalletError {
        UNSELECTED_FUNDING_SOURCE, UNSELECTED_RELOAD_AMOUNT, EXPIRED_FUNDING_SOURCE
    }
}
