/*
 * Shows one stored card and removes it. onViewBound observes getCard for the id in the args and
 * rebinds the views on every emission that has data. The delete button observes deleteCard and
 * spins while it loads. A successful delete raises the activity-scoped LoadingViewModel flag
 * before the controller leaves the router, and an error shows the generic server error and keeps
 * the screen open.
 */
package io.parking.core.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.widgets.LoadingButton
import javax.inject.Inject

/**
 * A saved card: its brand, name, last digits and expiry, and its removal. After a removal the
 * payment methods list is told to reload.
 */
class CardDetailController(args: Bundle) : BaseController(args) {

    companion object {
        fun create(cardId: Long) = CardDetailController(Bundle().apply { putLong("card_id", cardId) })
    }

    @Inject
    lateinit var viewModel: PaymentMethodsViewModel

    override val screenName = "account_card_detail"

    /**
     * Bundle.getLong returns 0 when the key is absent, so a controller not built through create
     * looks up card 0.
     */
    private val cardId get() = args.getLong("card_id")

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.view_card_detail, container, false)

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        ConductorInjection.inject(this)
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        view.findViewById<TextView>(R.id.title).setText(R.string.credit_card)
        setupToolbar(view.findViewById(R.id.toolbar))
        // Loading or error emissions without data are ignored, so the last bound card stays on
        // screen.
        viewModel.getCard(cardId).observe(this, Observer { it.data?.let { card -> bindCard(view, card) } })
        view.findViewById<LoadingButton>(R.id.deleteButton).button?.setOnClickListener { delete(view) }
    }

    private fun bindCard(view: View, card: Card) {
        view.findViewById<TextView>(R.id.cardName).text = card.getFullLabel(view.context)
        view.findViewById<ImageView>(R.id.cardImage).setImageDrawable(card.getIcon(view.context))
        // The card_expires string is used as a format pattern that takes the expiry text as its
        // argument.
        view.findViewById<TextView>(R.id.expiry).text = getStringSafe(R.string.card_expires).format(card.getExpiryText())
        // GONE rather than INVISIBLE, so the expired badge takes no space while the card is still
        // valid.
        view.findViewById<View>(R.id.expired).visibility = if (card.isExpired()) View.VISIBLE else View.GONE
    }

    private fun delete(view: View) {
        val button = view.findViewById<LoadingButton>(R.id.deleteButton)
        viewModel.deleteCard(cardId).observe(this, Observer {
            button.isLoading = it.status == Status.LOADING
            when (it.status) {
                Status.SUCCESS -> {
                    // The flag is kept on the activity-scoped LoadingViewModel, so it outlives
                    // this controller after removeFromRouter.
                    ViewModelProviders.of(activity as FragmentActivity).get(LoadingViewModel::class.java).loading.value = true
                    removeFromRouter()
                }
                Status.ERROR -> showServerError()
                Status.LOADING -> Unit
            }
        })
    }
}
