/*
 * Lets the user pick a prepaid wallet offer from a quote plus a card or PayPal payment method,
 * then publishes the combined purchase through a shared view model. When the view binds, it
 * observes the quote, turns its offer options into carousel pages, fills a fee summary and selects
 * the first offer as the wallet, while card and user loads preselect a payment method. An
 * activity-scoped PaymentSharedViewModel carries the selected wallet, added card and selected
 * payment item between screens, and the injected PaymentMethodViewModel holds the chosen method.
 * Confirming builds WalletPurchaseData, hands it to the shared model and removes this controller
 * from the router.
 */
package io.parking.core.ui.payments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.passportparking.mobile.buffaloroam.R
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator
import io.parking.core.ViewIds
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.getOfferBalance
import io.parking.core.data.payments.getOfferCost
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getAcceptedOfferPaymentMethods
import io.parking.core.data.quote.getOfferOptions
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.format.createBottomSheet
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.notification.MessageBanner
import io.parking.core.ui.widgets.details.DetailsView
import io.parking.core.ui.widgets.payment.PaymentItem
import io.parking.core.ui.widgets.payment.PaymentSelector
import javax.inject.Inject

class WalletFragment(args: Bundle) : BaseController(args) {
    private var paypalEnabled: Boolean = false
    private var walletOnly: Boolean = false
    /**
     * Set by onPageScrolled to the position being scrolled. The payment selector click uses it to
     * choose which offer's accepted methods go to the filtered card list.
     */
    private var selectedIndex: Int = 0

    @Inject
    lateinit var navigationHandler: AppNavigator

    @Inject
    lateinit var viewModel: PaymentMethodViewModel

    /**
     * Assigned in onViewBound from the activity's ViewModelProvider, so every observer and click
     * handler here relies on onViewBound having run first.
     */
    lateinit var paymentSharedViewModel: PaymentSharedViewModel
    override val screenName = "select_wallet"
    /**
     * Replaced with the full, unfiltered card list on each successful card load. An empty list
     * makes the selector click open an add flow instead of the card list.
     */
    private var availableCards: List<Card> = listOf()

    companion object Factory {
        // The "quote_id" and "card_list_id" keys are read back from args. A true card_list_id
        // makes confirm ask the shared model to show the card list.
        fun newInstance(quoteId: Long, cardList: Boolean): WalletFragment {
            val args = Bundle()
            args.putLong("quote_id", quoteId)
            args.putBoolean("card_list_id", cardList)
            return WalletFragment(args)
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_new_wallet, container, false)

    override fun onViewBound(view: View) {
        super.onViewBound(view)

        view.findViewById<CollapsingToolbarLayout>(ViewIds.collapsing_toolbar).title =
            activity?.getString(R.string.select_wallet)

        val toolbarSelectWallet =
            view.findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbarSelectWallet)

        // Scoping to the activity gives other controllers in the same activity the same instance.
        // It throws when no activity is attached.
        paymentSharedViewModel = activity?.let {
            ViewModelProviders.of(it as FragmentActivity)[PaymentSharedViewModel::class.java]
        } ?: throw Exception("Invalid Activity")

        // A null item clears the selector but leaves the view model's current selection unchanged.
        paymentSharedViewModel.getSelectedPaymentItem().observe(this) { item ->
            view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem = item
            item?.let { viewModel.selectPaymentMethod(it) }
        }

        // select the card published by the shared view model
        paymentSharedViewModel.getAddedCard().observe(this) {
            // A newly added card is wrapped and replaces whatever the selector showed, in both the
            // widget and the view model.
            val cardItem = ConfirmPaymentFragment.CardPaymentOption(it)
            view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem =
                cardItem
            viewModel.selectPaymentMethod(
                cardItem
            )
        }

        // Bundle.getLong returns 0 when the key is absent. Each quote emission rebuilds the
        // carousel and fee details.
        viewModel.getQuote(args.getLong("quote_id")).observe(this) {
            it?.let { quote ->
                walletOnly = isWalletOnly(quote)
                val offerOptions = quote.getOfferOptions()

                // Options without an offer are dropped, so page positions index this list and not
                // offerOptions. The balance may be null while the cost is always present.
                val offers = offerOptions.mapNotNull { option ->
                    option.offer?.let { offer ->
                        WalletPagerAdapter.WalletOption(
                            offer.id,
                            PaymentOption.PaymentOptionKeys.OFFER.name,
                            quote.currency,
                            option.getOfferBalance(),
                            option.getOfferCost(),
                            option.offer?.name ?: "Default Offer Name",
                            null
                        )
                    }
                }

                bindCarousel(view, offers)

                // Only the first offer is selected here because the carousel opens on page 0
                // without a page-selected callback for it.
                offers.firstOrNull()?.let { firstOffer ->
                    showFeeDetails(view, quote.currency, firstOffer.balance, firstOffer.cost)
                    paymentSharedViewModel.selectWallet(offers[0])
                }

                // bindPaymentSelector reads offers[0], so it runs only when at least one offer
                // exists.
                if (offers.isNotEmpty()) bindPaymentSelector(view, quote, offers)
            }

        }

        // Requires a visible card or PayPal selection first, then a view model selection and a
        // wallet. It returns silently if either of the last two is missing.
        view.findViewById<LoadingButton>(ViewIds.confirmButton).button?.setOnClickListener {
            // Only a card or PayPal option counts as a payment choice. Any other item, or none,
            // shows the banner and stops.
            view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem
                ?.takeIf { it is ConfirmPaymentFragment.CardPaymentOption || it is ConfirmPaymentFragment.PayPalPaymentOption } ?:
            run {
                showNotifications(MessageBanner.create(this.resources?.getString(R.string.error_payment_type_required) ?: "Please select a valid payment type to continue"))
                return@setOnClickListener
            }

            val paymentMethod = viewModel.getSelectedPaymentMethod().value ?: return@setOnClickListener
            val wallet = paymentSharedViewModel.getSelectedWallet() ?: return@setOnClickListener

            emitPurchase(paymentMethod, wallet)

            // The card list flag is raised before removeFromRouter, so the next screen can read
            // it.
            if (args.getBoolean("card_list_id"))
                paymentSharedViewModel.setShowCardList(true)

            removeFromRouter()
        }
    }

    /**
     * Injection fills the lateinit navigationHandler and viewModel, which throw if they are read
     * before this runs.
     */
    override fun onFirstViewCreated() = run { super.onFirstViewCreated(); ConductorInjection.inject(this) }

    /**
     * Example: PayPal with wallet balance null and cost 20 gives card id null, type "paypal" and
     * amount 20. A card whose type is null gives type "".
     */
    private fun emitPurchase(paymentMethod: PaymentItem, wallet: WalletPagerAdapter.WalletOption) {
        val isPaypal = paymentMethod is ConfirmPaymentFragment.PayPalPaymentOption
        val cardOption = paymentMethod as? ConfirmPaymentFragment.CardPaymentOption

        if (!isPaypal && cardOption == null) return

        val paymentMethodType = when {
            isPaypal -> "paypal"
            cardOption != null -> cardOption.card?.type
            else -> ""
        } ?: ""

        val walletPurchaseData = WalletPurchaseData(
            cardOption?.card?.id,
            paymentMethodType,
            wallet.id,
            wallet.type,
            wallet.currency,
            wallet.balance ?: wallet.cost,
            wallet.cost,
            wallet.name,
            wallet.quantity
        )

        paymentSharedViewModel.selectPaymentItem(ConfirmPaymentFragment.NewWalletPaymentOption(walletPurchaseData))
    }

    /**
     * The side padding with clipToPadding off lets neighbouring pages show at the edges.
     * pageMargin sets the gap between pages.
     */
    private fun bindCarousel(view: View, offers: List<WalletPagerAdapter.WalletOption>) {
        val dotsIndicator = view.findViewById<WormDotsIndicator>(ViewIds.dots)
        val viewPager = view.findViewById<ViewPager>(ViewIds.carousel)

        val padding = view.resources.getDimension(R.dimen.pager_padding).toInt()
        viewPager.clipToPadding = false
        viewPager.setPadding(padding, 0, padding, padding)
        viewPager.pageMargin = view.resources.getDimension(R.dimen.page_margin).toInt()

        // Without an application context, no adapter, listener or dots are attached, and the
        // carousel stays empty.
        applicationContext?.let {
            val adapter = WalletPagerAdapter(offers, it)

            // Tapping a wallet card selects it only once a payment item is shown. Otherwise the
            // same banner as confirm appears.
            adapter.clickEvents().subscribe { event -> when (event.type) {
                    WalletPagerAdapter.WalletEvent.Type.CARD_TAP ->
                        if(view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem == null) {
                            val text = this.resources?.getString(R.string.error_payment_type_required) ?: "Please select a valid payment type to continue"
                            showNotifications(MessageBanner.create(text))
                        } else {
                            paymentSharedViewModel.selectWallet(event.option)
                        }
                    else -> { }
                }
            }

            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    // During a drag this reports the leftmost visible page, so selectedIndex can
                    // briefly lag the page that finally settles.
                    selectedIndex = position
                }

                // Settling on a page refreshes the fee summary and makes that offer the shared
                // wallet.
                override fun onPageSelected(position: Int) {
                    val offer = offers[position]

                    showFeeDetails(view, offer.currency, offer.balance, offer.cost)

                    paymentSharedViewModel.selectWallet(offer)
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })

            // The listener is added before the adapter, and the dots indicator needs the adapter
            // set before it attaches.
            viewPager.adapter = adapter
            dotsIndicator.setViewPager(viewPager)
        }

    }

    /**
     * The accepted methods come from the first offer and are captured once for both the card
     * filter and the click handler.
     */
    private fun bindPaymentSelector(view: View, quote: Quote, offers: List<WalletPagerAdapter.WalletOption>) {
        // Filter the available cards with the payment methods of the quote
        val paymentMethods =  (quote.getAcceptedOfferPaymentMethods(
            offers[0].id
        )?.paymentMethods) ?: arrayListOf()

        viewModel.cards.observe(this) { result ->
            if (result?.status == Status.SUCCESS) {
                // When the last-used card is in the result, the list narrows to that card alone,
                // ignoring accepted types. Example: cards A(visa) and B(amex), last used B,
                // accepted [visa] gives [B]; with no last-used match it gives [A].
                val filteredCards = result.data?.find { it.id == viewModel.lastUsedCardId }
                    ?.let { result.data?.filter { it.id == viewModel.lastUsedCardId } }
                    ?: result.data?.filter { paymentMethods.contains(it.type) }

                result.data?.let { availableCards = it }

                filteredCards?.let {
                    val firstCard = it.firstOrNull() ?: return@observe

                    // A PayPal entry published as the added card keeps precedence over the
                    // automatic card preselection.
                    if (paymentSharedViewModel.getAddedCard().value?.type == "paypal") return@observe

                    val cardPaymentOption =
                        ConfirmPaymentFragment.CardPaymentOption(firstCard)
                    view.findViewById<PaymentSelector>(ViewIds.paymentSelector)?.let {
                        it.paymentItem = cardPaymentOption
                    }

                    viewModel.selectPaymentMethod(cardPaymentOption)
                }
            }
        }

        // A user with a paypalId gets PayPal preselected. Whichever of this and the card load
        // succeeds last decides the selection.
        viewModel.loadUser().observe(this) { result ->
            if(result?.status == Status.SUCCESS) {
                result.data?.paypalId?.let {
                    val paypalOption =
                        ConfirmPaymentFragment.PayPalPaymentOption(
                            it.toLong()
                        )
                    view.findViewById<PaymentSelector>(ViewIds.paymentSelector)?.let {
                        it.paymentItem = paypalOption
                    }
                    viewModel.selectPaymentMethod(
                        paypalOption
                    )
                }
            }
        }

        view.findViewById<PaymentSelector>(ViewIds.paymentSelector).setOnClickListener {
            // The add flow opens only when there are no cards and PayPal is either not accepted or
            // not enabled. Otherwise the filtered card list opens.
            if (availableCards.isEmpty() && (!paymentMethods.contains("paypal") || !paypalEnabled)) {

                // A zero id, which is the missing-key value, is passed as null to the navigation
                // calls.
                val quoteId = if(args.getLong("quote_id") != 0L) args.getLong("quote_id") else null

                // When PayPal is accepted, a bottom sheet offers credit card or PayPal. The choice
                // is found by comparing the tapped text with the PayPal string.
                if (paymentMethods.contains("paypal"))
                    activity?.let { act ->
                        act.createBottomSheet {
                            setItems(
                                arrayListOf(
                                    getStringSafe(R.string.credit_card),
                                    getStringSafe(R.string.paypal)
                                )
                            )

                            setOnItemSelected { _, position -> items[position].let { option ->
                                if (option == getStringSafe(R.string.paypal))
                                    navigationHandler.openPaypal(router, quoteId, true)
                                else
                                    navigationHandler.openAddCardForm(router, quoteId, true)
                            }
                            }
                            create().show()
                        }
                    }
                else
                    navigationHandler.openAddCardForm(router, quoteId, true)
            }
            else {
                // These methods come from the offer at selectedIndex, so they can differ from the
                // first offer's methods used for preselection.
                val selectedPaymentMethods = quote.getAcceptedOfferPaymentMethods(
                    offers[selectedIndex].id
                )?.paymentMethods ?: arrayListOf()
                navigationHandler.openFilteredList(true, null, router,
                    quote.zoneId, quote.id, selectedPaymentMethods, null, this)
            }
        }
    }

    /**
     * Example: cost 20, balance 25 shows wallet value 25, discount -5 and total 20. A null balance
     * shows wallet value 20, no discount row and total 20.
     */
    private fun showFeeDetails(view: View, currency: String, walletBalance: Float?, cost: Float) {
        val detailsView = view.findViewById<DetailsView>(ViewIds.details)
        val feeView = detailsView.findViewById<LinearLayout>(ViewIds.feesContainer)
        // Old fee rows are cleared so that repeated calls on page changes do not stack.
        feeView.removeAllViews()

        val paymentItem = DetailsView.Item(
            DetailsView.ItemType.TITLE,
            view.resources.getString(R.string.payment)
        )

        var discountItem: DetailsView.Item? = null

        var walletValueItem = DetailsView.Item(
            DetailsView.ItemType.FEE, Pair(
                view.resources.getString(R.string.wallet_value), DetailsView.Amount(
                    cost, currency
                )
            )
        )

        walletBalance?.let {
            val discount = cost - it
            walletValueItem = DetailsView.Item(
                DetailsView.ItemType.FEE, Pair(
                    view.resources.getString(R.string.wallet_value), DetailsView.Amount(
                        it, currency
                    )
                )
            )
            discountItem = DetailsView.Item(
                DetailsView.ItemType.FEE, Pair(
                    view.resources.getString(R.string.discount), DetailsView.Amount(
                        discount, currency
                    )
                )
            )
        }

        val totalItem = DetailsView.Item(
            DetailsView.ItemType.TOTAL, DetailsView.Amount(
                cost, currency
            )
        )

        // listOfNotNull drops the discount row when no balance was given.
        val items = listOfNotNull(
            paymentItem,
            walletValueItem,
            discountItem,
            totalItem
        )

        detailsView.setDetailItems(items)
    }
}
