package io.parking.core.ui.payments

import android.content.Context
import android.view.View
import io.parking.core.ViewIds
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.ui.format.createBottomSheet
import io.parking.core.ui.format.formatCurrency
import io.parking.core.ui.widgets.payment.PaymentSelector
import io.reactivex.functions.Consumer

class PayClickHandler(
    private val fragment: ConfirmPaymentFragment,
    private val view: View
) : Consumer<Unit> {

    override fun accept(t: Unit?) {
        val paymentSelector: PaymentSelector = view.findViewById(ViewIds.paymentSelector)
        // With the selector gone, a click leads to choosing a payment method. Otherwise it
        // confirms.
        if (paymentSelector.visibility == View.GONE) {
            val quote = fragment.viewModel.quote.value
            // A missing quote counts as not wallet-only.
            val walletOnly = quote?.isWalletOnly() ?: false
            val paymentTypes = fragment.getPaymentTypeLabelsFor(walletOnly)

            // Wallet-only quotes go through the wallet selector when another way to pay exists.
            if (walletOnly && (fragment.cards.isNotEmpty() || fragment.hasPaypal)) {
                // Without a quote id the click does nothing.
                val quoteId = fragment.viewModel.selectedQuoteId ?: return

                fragment.mainNavigationEventHandler.openWalletSelector(
                    fragment.router,
                    quoteId,
                    fragment,
                    true
                )
            } else if (paymentTypes.size < 2) {
                // With exactly one label this goes straight to it. first() throws if the list is
                // empty.
                fragment.navigateToPaymentMethodFor(paymentTypes.first(), walletOnly)
            } else {
                // With no activity, no sheet is shown.
                fragment.activity?.let {
                    createBottomSheet(it) {
                        setItems(paymentTypes)
                        // position indexes items, which were set from paymentTypes.
                        setOnItemSelected { _, position ->
                            fragment.navigateToPaymentMethodFor(
                                items[position],
                                walletOnly
                            )
                        }
                        create().show()
                    }
                }
            }
        } else {
            val option = fragment.paymentSharedViewModel.selectedItem.value
            val rechargeCount =
                fragment.viewModel.getRechargeCount(option, fragment.isExtendingSession)

            if (rechargeCount > 0) {
                // A positive count must come with a WalletPaymentOption. Any other type throws
                // ClassCastException.
                option as ConfirmPaymentFragment.WalletPaymentOption
                val selectedWallet = option.wallet
                // Only the first charge option's fee is used.
                val chargeOption = selectedWallet.offer.chargeOptions.firstOrNull()

                // A reload fee applies, so the user accepts it before confirming. Without a charge
                // option there is no fee to accept, and it confirms at once.
                if (chargeOption != null) {
                    // One fee per recharge, e.g. 3 recharges at fee 2 give 6.
                    val reloadFee = rechargeCount * chargeOption.fee

                    val currency = selectedWallet.offer.currency

                    fragment.showWalletReloadAlertFor(
                        formatCurrency(reloadFee, currency, fragment.activity as Context)
                    ) {
                        // Confirmation runs only through the alert's action.
                        fragment.onConfirmClickedFor(view)
                    }
                } else {
                    fragment.onConfirmClickedFor(view)
                }
            } else {
                fragment.onConfirmClickedFor(view)
            }
        }
    }
}
