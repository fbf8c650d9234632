/*
 * Validates the add-card form on save, sends it to PaymentMethodsViewModel.addCard and follows the
 * returned resource: the save button spins while it loads, an error shows a message, and success
 * hands the new card on according to how the screen was created. create writes the optional quote
 * id and the purchase-wallet flag into the args bundle, and onAdded later tests only whether the
 * quote id key is present. The injected viewModel is first used when save runs after a click.
 */
package io.parking.core.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.payments.ConfirmPaymentFragment.PaymentErrorType
import io.parking.core.ui.payments.PaymentSharedViewModel
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.CreditCardEditText
import javax.inject.Inject

/**
 * The add-card form: the number (its brand shown from the first digits), the expiry as MM/YY, the
 * security code and an optional name. The saved card is handed to the checkout that opened the
 * form (a quote id was given), else the payment methods list is told to reload.
 */
class AddCardController(args: Bundle) : BaseController(args) {

    companion object {
        /**
         * The quote id is written only when it is non-null, so containsKey("quote_id") in onAdded
         * is what tells a checkout launch from an account launch.
         */
        fun create(quoteId: Long?, fromPurchaseWallet: Boolean) = AddCardController(Bundle().apply {
            quoteId?.let { putLong("quote_id", it) }
            putBoolean("from_purchase_wallet", fromPurchaseWallet)
        })
    }

    @Inject
    lateinit var viewModel: PaymentMethodsViewModel

    override val screenName = "account_add_card"

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.view_add_card, container, false)

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        ConductorInjection.inject(this)
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        adjustWindowForInput()
        view.findViewById<TextView>(R.id.title).setText(R.string.add_card)
        setupToolbar(view.findViewById(R.id.toolbar))
        // The listener captures the bound view, so save reads the fields of that view; when
        // LoadingButton.button is null no listener is set and saving cannot start.
        view.findViewById<LoadingButton>(R.id.saveButton).button?.setOnClickListener { save(view) }
    }

    private fun save(view: View) {
        val number = view.findViewById<CreditCardEditText>(R.id.cardNumber)
        val expiry = view.findViewById<EditText>(R.id.expiry)
        val digits = number.text.toString()
        val exp = expiry.text.toString()
        // Both field errors are set before the early return, so every bad field is marked at once.
        // The length test comes first, so a number shorter than 12 characters shows only the
        // length error and never the card-type error.
        number.error = when {
            digits.length < 12 -> getStringSafe(R.string.error_payment_invalid_card_number)
            number.cardType == CardType.OTHER -> getStringSafe(R.string.error_payment_invalid_card_type)
            else -> null
        }
        expiry.error = if (isMalformedExpiry(exp)) getStringSafe(R.string.error_payment_invalid_card_expiration_date) else null
        if (number.error != null || expiry.error != null) return

        // This line is reached only after isMalformedExpiry has passed the text. Example: "04/27"
        // gives month 4 and year 27, and the year is sent as typed, with two digits.
        val (month, year) = exp.split("/").map { it.toInt() }
        // A blank holder name is sent as null, not as an empty or whitespace string.
        val name = view.findViewById<EditText>(R.id.cardHolder).text.toString().takeIf { it.isNotBlank() }
        val button = view.findViewById<LoadingButton>(R.id.saveButton)
        hideKeyboard()
        viewModel.addCard(digits, month, year, view.findViewById<EditText>(R.id.cvv).text.toString(), name)
                .observe(this, Observer {
                    button.isLoading = it.status == Status.LOADING
                    when (it.status) {
                        // A success that carries no data does nothing, so the form stays open.
                        Status.SUCCESS -> it.data?.let { card -> onAdded(card) }
                        // The server message is compared with each PaymentErrorType.errorType. An
                        // unknown or null message falls back to the generic payment-failed text.
                        Status.ERROR -> showNotification(PaymentErrorType.values()
                                .firstOrNull { type -> type.errorType == it.message }?.errorString ?: R.string.error_payment_failed)
                        Status.LOADING -> Unit
                    }
                })
    }

    private fun onAdded(card: Card) {
        val activity = activity as FragmentActivity
        // Both view models come from ViewModelProviders.of(activity), so the screen underneath
        // this controller reads the same instances after it is removed.
        if (args.containsKey("quote_id")) {
            ViewModelProviders.of(activity).get(PaymentSharedViewModel::class.java).selectCard(card)
        } else {
            ViewModelProviders.of(activity).get(LoadingViewModel::class.java).loading.value = true
        }
        // The controller removes itself only after the card has been handed over.
        removeFromRouter()
    }
}
