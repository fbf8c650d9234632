/*
 * Lets the user change a wallet's payment method and automatic reload amount, for the wallet id
 * stored in the arguments. onViewBound loads the wallet through EditWalletViewModel and, on the
 * first usable result, fills the banner, payment selector, reload picker and history menu, then
 * stops observing. The payment choice can come from the wallet itself, from an activity-scoped
 * EditWalletSharedViewModel, or from the last-used card. The save button sends the chosen payment
 * and the view model's rechargeAmount to updateWallet and closes the screen on success.
 */
package io.parking.core.ui.account.wallet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.reObserve
import io.parking.core.data.wallet.Wallet
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.format.formatCurrency
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.payments.ConfirmPaymentFragment.CardPaymentOption
import io.parking.core.ui.payments.ConfirmPaymentFragment.PayPalPaymentOption
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.base.CardPicker
import io.parking.core.ui.widgets.notification.MessageBannerFactory
import io.parking.core.ui.widgets.payment.PaymentSelector
import io.parking.core.ui.widgets.picker.reloadamount.ReloadAmountPicker
import javax.inject.Inject

class EditWalletFragment : BaseController {

    override val screenName = "edit_wallet"

    @Inject
    lateinit var viewModel: EditWalletViewModel

    @Inject
    lateinit var navHandler: AppNavigator

    /**
     * Activity-scoped, so the payment item and saveEnabled flag outlive this controller's view and
     * can be shared with other controllers of the same activity; assigned in onViewBound.
     */
    private lateinit var sharedEditWalletViewModel: EditWalletSharedViewModel

    @Suppress("unused")
    constructor()

    constructor(args: Bundle) : super(args)

    companion object {

        // The wallet id goes under "walletId", the same key every args.getLong call in this class
        // reads; a missing key would read as 0.
        fun create(walletId: Long): EditWalletFragment {
            val args = Bundle()
            args.putLong("walletId", walletId)
            return EditWalletFragment(
                args
            )
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_edit_wallet, container, false)
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)

        view.findViewById<TextView>(ViewIds.title).text = view.resources.getString(R.string.manage_wallet)

        view.findViewById<Toolbar>(ViewIds.toolbar).let {
            setupToolbar(it)
        }

        // Fails with an exception when there is no activity; the cast also requires a
        // FragmentActivity.
        sharedEditWalletViewModel = activity?.let {
            ViewModelProviders.of(it as FragmentActivity).get(EditWalletSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        // An ERROR that still carries data binds that data anyway; an ERROR without data closes
        // the screen and reports a server error. LOADING and null are ignored.
        reObserve(viewModel.getWallet(args.getLong("walletId")), this, Observer {
            when (it?.status) {
                Status.ERROR -> {
                    it.data?.let { bindWallet(view, it) } ?: run {
                        removeFromRouter()
                        showServerError()
                    }
                }
                Status.SUCCESS -> {
                    it.data?.let { bindWallet(view, it) }
                }
                else -> {
                    // Noop
                }
            }
        })

        // Saving needs a selected payment. Without one, a banner asks for it, and the message
        // falls back to an empty string if resources are null.
        view.findViewById<LoadingButton>(ViewIds.saveButton).button?.setOnClickListener {
            val selector = view.findViewById<PaymentSelector>(ViewIds.paymentSelector)
            if (selector.paymentItem == null) {
                showNotifications(MessageBannerFactory.create(resources?.run {
                    getString(R.string.error_payment_type_required)
                } ?: ""))
            } else {
                // withRecharge is derived from rechargeAmount: 20f sends (true, 20f), while null
                // sends (false, null).
                selector.paymentItem?.let { payment ->
                    viewModel.updateWallet(args.getLong("walletId"), payment, viewModel.rechargeAmount != null, viewModel.rechargeAmount).observe(this@EditWalletFragment, Observer {
                        // The button spinner follows the request. It is reset on both ERROR and
                        // SUCCESS, and success closes the screen.
                        when (it?.status) {
                            Status.ERROR -> {
                                showServerError()
                                view.findViewById<LoadingButton>(ViewIds.saveButton).loading = false
                            }
                            Status.LOADING -> view.findViewById<LoadingButton>(ViewIds.saveButton).loading = true
                            Status.SUCCESS -> {
                                view.findViewById<LoadingButton>(ViewIds.saveButton).loading = false
                                removeFromRouter()
                            }
                            null -> Unit
                        }
                    })
                }
            }
        }
    }

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        ConductorInjection.inject(this)
    }

    /**
     * The order matters: bindWalletViews sets the wallet's stored payment first, so
     * bindPaymentSelector can override it. removeObservers reaches the observed instance because
     * getWallet returns the same cached LiveData. This stops later emissions from rebinding over
     * the user's edits.
     */
    private fun bindWallet(view: View, wallet: Wallet) {
        bindWalletViews(view, wallet)
        bindPaymentSelector(view, wallet)
        setupToolbar(wallet)
        viewModel.getWallet(args.getLong("walletId")).removeObservers(this@EditWalletFragment)
    }

    private fun bindPaymentSelector(view: View, wallet: Wallet) {
        val paymentItem = sharedEditWalletViewModel.paymentItem

        // A payment item chosen elsewhere is applied only while saveEnabled is set. The flag is
        // cleared here so the same choice is not reapplied on a later bind.
        if (paymentItem != null && sharedEditWalletViewModel.saveEnabled) {
            sharedEditWalletViewModel.saveEnabled = false
            view.findViewById<PaymentSelector>(ViewIds.paymentSelector).setPaymentItem(paymentItem)
        } else {
            // Otherwise, once cards load, the last-used card replaces the wallet's stored payment,
            // but only if the offer accepts its type. With no last-used id nothing matches, and
            // the stored payment stays.
            viewModel.cards.observe(this, Observer {
                when (it?.status) {
                    Status.SUCCESS -> {
                        val lastUsedCardId = viewModel.getLastUsedCardId()
                        val card: Card? =
                            it.data?.filter {
                                wallet.offer.paymentMethods.contains(it.type) && lastUsedCardId != null && it.id == lastUsedCardId
                            }?.firstOrNull()

                        card?.let { card ->
                            view.findViewById<PaymentSelector>(ViewIds.paymentSelector).setPaymentItem(CardPaymentOption(card))
                        }
                    }
                    else -> {
                        // Noop
                    }
                }
            })
        }

        view.findViewById<PaymentSelector>(ViewIds.paymentSelector).setOnClickListener {
            navHandler.openPaymentPicker(router, this, withWallet = true)
        }
    }

    /**
     * Inflates the wallet menu onto the toolbar and tints the history icon with the accent color.
     * activity is cast to Context, so this needs an attached activity.
     */
    private fun setupToolbar(wallet: Wallet) {
        toolbar?.let { toolbar ->
            toolbar.inflateMenu(R.menu.menu_edit_wallet)
            val historyItem = toolbar.menu.findItem(R.id.action_view_wallet_history)
            historyItem.icon?.setTint(ContextCompat.getColor(activity as Context, R.color.colorAccent))
            toolbar.setOnMenuItemClickListener {
                // History opens the wallet screen with this wallet's id and offer currency; other
                // items fall through to the base options handling.
                return@setOnMenuItemClickListener when (it.itemId) {
                    R.id.action_view_wallet_history -> {
                        navHandler.openWalletScreen(router, wallet.id, wallet.offer.currency)
                        true
                    }
                    else -> super.onOptionsItemSelected(it)
                }
            }
        }
    }

    /**
     * Fills the banner and payment selector from the wallet. If both a card and a PayPal id are
     * present, PayPal is set last and wins.
     */
    private fun bindWalletViews(view: View, wallet: Wallet) {
        view.findViewById<View>(ViewIds.banner).findViewById<AppCompatTextView>(ViewIds.walletName).text = wallet.offer.name
        view.findViewById<View>(ViewIds.banner).findViewById<AppCompatTextView>(ViewIds.balance).text = formatCurrency(wallet.balance, wallet.offer.currency, view.context)
        wallet.card?.let {
            view.findViewById<PaymentSelector>(ViewIds.paymentSelector).setPaymentItem(CardPaymentOption(it))
        }
        wallet.paypal_id?.let {
            view.findViewById<PaymentSelector>(ViewIds.paymentSelector).setPaymentItem(PayPalPaymentOption(it.toLong()))
        }

        // Seeds the value sent on save with the wallet's current amount, so saving without
        // touching the picker keeps it.
        viewModel.rechargeAmount = wallet.rechargeAmount

        val reloadPickerView = view.findViewById<ReloadAmountPicker>(ViewIds.reloadPicker)
        // A pick updates both the value sent on save and the amount the picker is given.
        reloadPickerView.setListener(object : CardPicker.PickerListener<ReloadAmountPicker.ChargeOption> {
            override fun onItemClicked(item: ReloadAmountPicker.ChargeOption) {
                viewModel.rechargeAmount = item.value
                reloadPickerView.setRechargeAmount(item.value)
            }
            override fun onEnd() {}
        })
        reloadPickerView.setRechargeAmount(wallet.rechargeAmount)
        // Builds one picker option per offer charge option, each carrying its fee and value plus
        // the offer's currency.
        reloadPickerView.setItems(
            wallet.offer.chargeOptions.map {
                ReloadAmountPicker.ChargeOption(it.fee, it.value, wallet.offer.currency)
            }
        )
    }
}
