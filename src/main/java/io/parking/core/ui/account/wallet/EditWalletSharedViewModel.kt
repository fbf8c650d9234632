/*
 * Holds a payment choice and an apply-once flag that the controllers of one activity can share.
 */
package io.parking.core.ui.account.wallet

import androidx.lifecycle.ViewModel
import io.parking.core.ui.widgets.payment.PaymentItem

class EditWalletSharedViewModel : ViewModel() {

    var paymentItem: PaymentItem? = null
    var saveEnabled: Boolean = false
}
