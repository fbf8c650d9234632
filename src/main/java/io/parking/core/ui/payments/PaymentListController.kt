/*
 * Lists the checkout's payment choices and returns the one picked. create packs the zone, quote,
 * accepted types, wallet ids, flags and purchase flag into the args. onFirstViewCreated builds the
 * adapter from those args, subscribes to its pick stream and observes the user and the combined
 * card and wallet state. onViewBound then attaches the adapter to the list and asks for the first
 * load, so the adapter must exist before the view is bound. Each pick ends in removeFromRouter,
 * except a wallet that opens its settings.
 */
package io.parking.core.ui.payments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.Wallet
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.payment.PaymentMethodsViewModel
import io.parking.core.ui.payments.PaymentMethodsAdapter.DisplayItem
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews
import javax.inject.Inject

/**
 * The checkout's choice of payment: the quote's wallets, the cards of the accepted types, PayPal
 * when the quote takes it and the user has linked it, then the cards not accepted here. The pick
 * goes to the checkout through PaymentSharedViewModel; a wallet that cannot pay yet opens its
 * settings instead.
 */
class PaymentListController(args: Bundle) : BaseController(args), StatusViews.RefreshHandler {

    companion object {
        fun create(zoneId: Long, quoteId: Long, acceptedTypes: List<String>?, walletIds: List<Long>?,
                   flags: List<Boolean>?, walletPurchase: Boolean) = PaymentListController(Bundle().apply {
            putLong("zone_id", zoneId)
            putLong("quote_id", quoteId)
            acceptedTypes?.let { putStringArrayList("accepted_types", ArrayList(it)) }
            walletIds?.let { putLongArray("wallet_ids", it.toLongArray()) }
            flags?.let { putBooleanArray("flags", it.toBooleanArray()) }
            putBoolean("wallet_purchase", walletPurchase)
        })
    }

    @Inject
    lateinit var viewModel: PaymentMethodsViewModel

    @Inject
    lateinit var navigator: AppNavigator

    override val screenName = "payment_list"

    private lateinit var adapter: PaymentMethodsAdapter
    /**
     * Null until onViewBound finds the view; state updates that arrive earlier skip setState, but
     * their data still reaches the adapter.
     */
    private var status: StatusViews? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.view_payment_list, container, false)

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        ConductorInjection.inject(this)
        adapter = PaymentMethodsAdapter(activity as Context).apply {
            // Lowercased once here, so a type passed in any case reaches the adapter in lower
            // case.
            acceptedTypes = args.getStringArrayList("accepted_types")?.map { it.lowercase() }
            walletIds = args.getLongArray("wallet_ids")?.toList()
            flags = args.getBooleanArray("flags")?.toList()
        }
        disposables.add(adapter.stream.subscribe { onPicked(it) })
        // PayPal is offered only when the loaded user has a paypalId; an emission without data
        // turns it off.
        viewModel.user.observe(this, Observer { adapter.paypalEnabled = it.data?.paypalId != null })
        viewModel.state.observe(this, Observer { state ->
            val statuses = listOf(state.availableCards?.status, state.availableWallets?.status)
            status?.setState(when {
                Status.ERROR in statuses -> StatusViews.State.ERROR
                Status.LOADING in statuses || null in statuses -> StatusViews.State.LOADING
                else -> StatusViews.State.SUCCESS_LOAD
            })
            // Each list is applied as soon as it has data, even while the other one is still
            // loading or has failed; a resource without data keeps the previous list.
            state.availableWallets?.data?.let { adapter.wallets = it }
            state.availableCards?.data?.let { adapter.cards = it }
        })
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        setupToolbar(view.findViewById(R.id.toolbar), true)
        view.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title = getStringSafe(R.string.payment)
        status = view.findViewById<StatusViews>(R.id.companions).apply { setRefreshHandler(this@PaymentListController) }
        view.findViewById<EmptyViewRecyclerView>(R.id.recycler).let {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = adapter
            it.emptyView = status
        }
        // Loads on every bind, not just the first, so a rebound view fetches cards and wallets
        // again.
        onRefresh()
    }

    override fun onRefresh() {
        viewModel.loadCards()
        viewModel.loadWallets()
    }

    private fun onPicked(item: DisplayItem) {
        val shared = ViewModelProviders.of(activity as FragmentActivity).get(PaymentSharedViewModel::class.java)
        when (item.type) {
            DisplayItem.ItemType.CARD -> shared.selectCard(item.data as Card)
            DisplayItem.ItemType.WALLET -> {
                val wallet = item.data as Wallet
                // A wallet marked with an error opens its edit screen and returns before
                // removeFromRouter, so this list stays in place.
                if (item.error != null) return navigator.openEditWallet(router, wallet.id)
                // The wallet goes to the shared model twice: as the selected payment item and as
                // selectedWallet.
                shared.setSelectedItem(ConfirmPaymentFragment.WalletPaymentOption(wallet))
                shared.selectedWallet = wallet
            }
            DisplayItem.ItemType.PAYPAL -> shared.setSelectedItem(ConfirmPaymentFragment.PayPalPaymentOption(0))
            // Title rows are headers, so a tap on one changes nothing and keeps the list open.
            DisplayItem.ItemType.TITLE -> return
        }
        removeFromRouter()
    }
}
