/*
 * Loads a wallet's transactions through the view model and lists them, one row per transaction.
 * The wallet id and currency travel in the arguments: the id picks what onRefresh loads, and the
 * currency formats every amount. StatusViews shows the loading, error or loaded state, and its
 * refresh handler reruns the same load.
 */
package io.parking.core.ui.account.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.Status
import io.parking.core.data.wallet.Wallet
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.format.formatCurrency
import io.parking.core.ui.format.formatDayAndTime
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import javax.inject.Inject

/**
 * A wallet's history as the server keeps it: each purchase, reload, payment and refund with its
 * date, amount and the balance after it.
 */
class WalletHistoryController(args: Bundle) : BaseController(args), StatusViews.RefreshHandler {

    companion object {
        /**
         * onRefresh reads the wallet id set here, and the rows read the currency.
         */
        fun create(walletId: Long, currency: String) = WalletHistoryController(Bundle().apply {
            putLong("wallet_id", walletId)
            putString("currency", currency)
        })
    }

    @Inject
    lateinit var viewModel: EditWalletViewModel

    override val screenName = "wallet_history"

    private val adapter = TransactionAdapter()
    private var status: StatusViews? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.view_payment_list, container, false)

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        // onRefresh reads viewModel from onViewBound, so injection must already have happened when
        // the view is bound.
        ConductorInjection.inject(this)
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        setupToolbar(view.findViewById(R.id.toolbar), true)
        view.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title = getStringSafe(R.string.wallet_history)
        status = view.findViewById<StatusViews>(R.id.companions).apply { setRefreshHandler(this@WalletHistoryController) }
        view.findViewById<EmptyViewRecyclerView>(R.id.recycler).let {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = adapter
            it.emptyView = status
        }
        // The first load runs on every bind, not only for the first view.
        onRefresh()
    }

    /**
     * Each call observes a fresh result from getTransactions with this controller as the owner, so
     * its emissions stop with the controller's lifecycle.
     */
    override fun onRefresh() {
        viewModel.getTransactions(args.getLong("wallet_id")).observe(this, Observer {
            // A result without data keeps the current rows, so a loading emission does not blank
            // the list.
            it.data?.let { transactions -> adapter.items = transactions }
            status?.setState(when (it.status) {
                Status.LOADING -> StatusViews.State.LOADING
                // Rows already on hand stay visible after a failure: an error carrying 3 cached
                // transactions gives SUCCESS_LOAD, and an error with none gives ERROR.
                Status.ERROR -> if (it.data.isNullOrEmpty()) StatusViews.State.ERROR else StatusViews.State.SUCCESS_LOAD
                Status.SUCCESS -> StatusViews.State.SUCCESS_LOAD
            })
            // Every row is redrawn after each emission, because items is replaced whole and not
            // diffed.
            adapter.notifyDataSetChanged()
        })
    }

    private inner class TransactionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items = listOf<Wallet.Transaction>()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.view_wallet_transaction_row, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val transaction = items[position]
            val context = holder.itemView.context
            // A missing currency is formatted with an empty code.
            val currency = args.getString("currency") ?: ""
            holder.itemView.findViewById<TextView>(R.id.title).text =
                    context.resources.getStringArray(R.array.wallet_transaction_types)[transaction.type.ordinal]
            holder.itemView.findViewById<TextView>(R.id.date).text = transaction.date?.let {
                // The date is parsed as an ISO offset date-time and shown in the device's time
                // zone; a null date leaves the text empty.
                formatDayAndTime(OffsetDateTime.parse(it), context, ZoneId.systemDefault())
            }
            holder.itemView.findViewById<TextView>(R.id.amount).text = formatCurrency(transaction.amount, currency, context)
            holder.itemView.findViewById<TextView>(R.id.balance).text =
                    context.getString(R.string.wallet_balance, formatCurrency(transaction.newBalance, currency, context))
        }
    }
}
