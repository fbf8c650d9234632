/*
 * Base type for the entries PaymentSelector shows. Each supplies its icon, a label for the
 * selector's DisplayType, optional balance text, its kind, an offer id and its
 * SessionRepository.PaymentData form.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.graphics.drawable.Drawable
import io.parking.core.data.session.SessionRepository

abstract class PaymentItem {
    enum class PaymentItemType { WALLET, CARD, NEW_WALLET, PAYPAL }

    abstract fun getIcon(context: Context): Drawable?
    abstract fun getLabel(displayType: PaymentSelector.DisplayType, context: Context): String
    abstract fun getBalanceText(context: Context): String?
    abstract fun getType(): PaymentItemType
    abstract fun getOfferId(): Long

    abstract fun toPaymentData(): SessionRepository.PaymentData
}
