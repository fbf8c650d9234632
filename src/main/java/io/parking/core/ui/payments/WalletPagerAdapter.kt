/*
 * Inflates one carousel page per offer when the pager asks for it and fills it from that offer.
 * Each page's click listener pushes its offer into a PublishSubject. The pager controls page
 * lifetime through instantiateItem and destroyItem. The page view is also the key the pager
 * tracks, so isViewFromObject compares by identity. The offer list is fixed at construction.
 */
package io.parking.core.ui.payments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.ui.format.formatCurrency
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The wallet offers of a quote as carousel pages: the offer's name, the value it loads and its
 * price. A tap on a page is reported through [clickEvents].
 */
class WalletPagerAdapter(private val offers: List<WalletOption>, private val context: Context) : PagerAdapter() {

    /** An offer: [balance] is what the wallet holds once bought (null: its [cost]). */
    data class WalletOption(
        val id: Long,
        val type: String,
        val currency: String,
        val balance: Float?,
        val cost: Float,
        val name: String,
        val quantity: Int?
    )

    data class WalletEvent(val type: Type, val option: WalletOption) {
        enum class Type { CARD_TAP }
    }

    /**
     * A hot subject: taps made while nothing is subscribed are lost, and a subscriber sees only
     * the taps that come after it subscribes.
     */
    private val events = PublishSubject.create<WalletEvent>()

    fun clickEvents(): Observable<WalletEvent> = events

    override fun getCount() = offers.size

    /**
     * instantiateItem returns the page view itself, so an identity check matches a page to its
     * key.
     */
    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val offer = offers[position]
        val page = LayoutInflater.from(container.context).inflate(R.layout.view_wallet_offer_page, container, false)
        page.findViewById<TextView>(ViewIds.title).text = offer.name
        // Shows the balance when the offer has one and the cost otherwise. For example, balance 25
        // and cost 20 shows 25 here and 20 in the price line below.
        page.findViewById<TextView>(ViewIds.value).text =
            formatCurrency(offer.balance ?: offer.cost, offer.currency, context)
        page.findViewById<TextView>(ViewIds.detail).text =
            context.getString(R.string.wallet_price, formatCurrency(offer.cost, offer.currency, context))
        // The listener captures this page's offer, so the event carries it with no index lookup.
        page.setOnClickListener { events.onNext(WalletEvent(WalletEvent.Type.CARD_TAP, offer)) }
        // PagerAdapter leaves adding the page to the container to instantiateItem.
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // The cast holds because instantiateItem always returns a View.
        container.removeView(item as View)
    }
}
