/*
 * Shows the user's saved cards, wallets and PayPal account in a list, and either opens a detail
 * screen for the tapped item or, when created with the edit-wallet flag set, hands the chosen card
 * or PayPal option back through an activity-scoped shared view model. Injection and the observers
 * on the payment-methods state and the shared reload flag are set up once, in onFirstViewCreated.
 * Each onAttach builds a new adapter, binds any state already loaded or asks for a reload, and
 * fetches the shared edit-wallet model. State changes then drive the list and the StatusViews
 * companion between loading, error, empty and loaded.
 */
package io.parking.core.ui.payment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.ui.addDisposable
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.user.User
import io.parking.core.data.wallet.Wallet
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.account.wallet.EditWalletSharedViewModel
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.payments.ConfirmPaymentFragment
import io.parking.core.ui.payments.PaymentMethodsAdapter.DisplayItem
import io.parking.core.ui.setAppBarDragging
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews
import javax.inject.Inject

open class PaymentsController : BaseController, StatusViews.RefreshHandler {
    companion object {
        /**
         * The flag goes into the args bundle rather than a field, so it comes back through the
         * Bundle constructor when Conductor recreates the controller.
         */
        fun create(editWallet: Boolean): PaymentsController {
            val bundle = Bundle()
            bundle.putBoolean("editWalletControllerId", editWallet)
            return PaymentsController(bundle)
        }
    }

    constructor(args: Bundle) : super(args)

    init {
        // Keeps the inflated view across detach, so onAttach can run again on the same view and
        // rebinds it each time.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }

    @Inject
    lateinit var viewModel: PaymentMethodsViewModel
    @Inject
    lateinit var navigationHandler: AppNavigator
    lateinit var adapter: PaymentMethodAdapter
    lateinit var recyclerView: EmptyViewRecyclerView

    constructor() : super()

    private val cardsObserver = CardsStateObserver()
    private val reloadObserver = BooleanResetObserver()
    private lateinit var sharedEditWalletViewModel: EditWalletSharedViewModel

    private fun setupRecyclerView(view: View) {
        recyclerView = view.findViewById<EmptyViewRecyclerView>(ViewIds.recycler)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        recyclerView.emptyView = view.findViewById(ViewIds.companions)
        recyclerView.showEmptyView()
        view.findViewById<StatusViews>(ViewIds.companions).setRefreshHandler(this)
    }

    /**
     * One failed request counts as an error only once the other is no longer loading. Cards ERROR
     * with wallets LOADING gives false, and the loading branch runs. Cards ERROR with wallets
     * SUCCESS gives true.
     */
    private fun hasStatusError(first: Status?, second: Status?): Boolean {
        return ((first == Status.ERROR) && (second != Status.LOADING)) ||
                ((second == Status.ERROR) && (first != Status.LOADING))
    }

    /**
     * An empty list counts the same as a missing one here, so an error with an empty but loaded
     * list still shows the error message.
     */
    private fun bindIfLoaded(cards: List<Card>?, wallets: List<Wallet>?): Boolean {
        if (!cards.isNullOrEmpty() && !wallets.isNullOrEmpty()) {
            bindData(cards, wallets)
            return true
        }

        return false
    }

    private fun showErrorMessage() {
        showServerError()
        view?.findViewById<StatusViews>(ViewIds.companions)?.setState(StatusViews.State.ERROR)
        view?.findViewById<StatusViews>(ViewIds.companions)?.setMessage(
            resources?.getString(R.string.payments),
            ContextCompat.getDrawable(activity as Context, R.drawable.cards))
    }

    private fun hasCardError(): Boolean {
        return viewModel.state.value?.availableCards?.status == Status.ERROR ||
                viewModel.state.value?.availableWallets?.status == Status.ERROR
    }

    private fun bindData(cards: List<Card>?, wallets: List<Wallet>?) {
        recyclerView.visibility = View.VISIBLE
        // In edit-wallet mode the adapter's wallets are left untouched, because only a card or
        // PayPal can be picked there.
        if (!args.getBoolean("editWalletControllerId")) {
            adapter.wallets = wallets ?: listOf()
        }
        adapter.cards = cards ?: listOf()
    }

    private fun setupViews(view: View) {
        setupViewModels()
        setupRecyclerView(view)
    }

    /**
     * Uses the state the view model already holds when both lists are present and neither has
     * failed. Otherwise it reloads both, as after a first attach or an earlier failure.
     */
    private fun loadData() {
        if (hasCardError()) {
            onRefresh()
        } else {
            val cards = viewModel.state.value?.availableCards?.data
            val wallets = viewModel.state.value?.availableWallets?.data

            if (cards != null && wallets != null) {
                bindData(cards, wallets)
            } else {
                onRefresh()
            }
        }
    }

    open fun setupViewModels() {
        // A new adapter is made on every attach. The stream subscription goes into disposables,
        // and the user observer is replaced below.
        adapter = PaymentMethodAdapter(activity as Context)
        disposables.addDisposable(adapter.stream.subscribe {
            when (it.type) {
                DisplayItem.ItemType.CARD -> {
                    // In edit-wallet mode a tap stores the pick in the shared model and closes
                    // this screen instead of opening a detail screen. sharedEditWalletViewModel is
                    // set in onAttach, before any tap can arrive.
                    if (args.getBoolean("editWalletControllerId")) {
                        sharedEditWalletViewModel.paymentItem =
                            ConfirmPaymentFragment.CardPaymentOption(it.data as Card)
                        sharedEditWalletViewModel.saveEnabled = true

                        removeFromRouter()
                    } else {
                        navigationHandler.openCardDetail(router, (it.data as Card).id)
                    }
                }
                DisplayItem.ItemType.WALLET -> {
                    navigationHandler.openEditWallet(router, (it.data as Wallet).id)
                }
                DisplayItem.ItemType.PAYPAL -> {
                    if (args.getBoolean("editWalletControllerId")) {
                        sharedEditWalletViewModel.paymentItem =
                            ConfirmPaymentFragment.PayPalPaymentOption(it.data as Long)
                        sharedEditWalletViewModel.saveEnabled = true

                        removeFromRouter()
                    } else {
                        navigationHandler.openEditPayPal(router)
                    }
                }
                DisplayItem.ItemType.TITLE -> Unit
            }

            Unit
        })

        // One user load at a time: the one from the previous attach stops being observed.
        userResource?.removeObservers(this)
        viewModel.user.also { userResource = it }.observe(this, Observer<Resource<User>> {
            val id = it.data?.paypalId
            adapter.setPaypalId(id)
        })
    }

    /**
     * Holds the LiveData observed on the last attach so the next attach can detach its observer.
     */
    private var userResource: LiveData<*>? = null

    override val screenName = "payments"

    /**
     * Cards and wallets are loaded as separate requests. CardsStateObserver waits until neither is
     * loading before it shows data or an error.
     */
    override fun onRefresh() {
        viewModel.loadCards()
        viewModel.loadWallets()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_payment_list, container, false)
    }

    /**
     * setupViews must run before loadData, because bindData writes to the adapter and recycler
     * view that it creates.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        setupViews(view)
        loadData()
        view.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)?.title =
                getActivity()?.getString(R.string.payment)

        // Taken from the activity so that the picked payment item outlives this controller for the
        // screen that opened it. It throws if the controller has no activity.
        sharedEditWalletViewModel = activity?.run {
            ViewModelProviders.of(this as FragmentActivity).get(EditWalletSharedViewModel::class.java) }
            ?: throw Exception("Invalid Activity")

        if (args.getBoolean("editWalletControllerId")) {
            // On returning to an edit-wallet picker that already holds a choice, saving is enabled
            // again.
            if (sharedEditWalletViewModel.paymentItem != null) {
                sharedEditWalletViewModel.saveEnabled = true
            }
        }

        // The app bar is draggable only when the adapter already has rows, which at this point
        // comes from the cached bind in loadData.
        view.findViewById<AppBarLayout>(ViewIds.appBarLayout)?.setAppBarDragging(adapter.itemCount > 0)
        val toolBar = view.findViewById<AppBarLayout>(ViewIds.appBarLayout).findViewById<Toolbar>(ViewIds.toolbar)
        setupToolbar(toolBar, true)
    }

    private lateinit var cardListSharedViewModel: LoadingViewModel

    /**
     * Runs once per view creation, unlike onAttach. The observers registered here are therefore
     * not duplicated on reattach.
     */
    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        ConductorInjection.inject(this)

        viewModel.state.observe(this, cardsObserver)

        cardListSharedViewModel = activity?.run {
            ViewModelProviders.of(this as FragmentActivity).get(LoadingViewModel::class.java) }
            ?: throw Exception("Invalid Activity")
        // Other screens sharing this activity can set the loading flag to make this list reload.
        cardListSharedViewModel.loading.observe(this, reloadObserver)
    }

    override fun clearToolbarMenu(toolbar: Toolbar) {
        super.clearToolbarMenu(toolbar)

        // Adds the add-payment-method action. Any other menu item falls through to
        // onOptionsItemSelected.
        toolbar.inflateMenu(R.menu.menu_add_payment_method)
        val addItem = toolbar.menu.findItem(R.id.action_add_payment_method)
        addItem.icon?.setTint(ContextCompat.getColor(activity as Context, R.color.colorAccent))

        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_add_payment_method -> {
                    navigationHandler.showAddPaymentMethod(router)
                    true
                }
                else -> {
                    super.onOptionsItemSelected(item)
                }
            }
        }
    }

    /**
     * Acts on true only and then writes false back, so one request triggers one reload. The false
     * it writes calls onChanged again, which does nothing.
     */
    private inner class BooleanResetObserver : Observer<Boolean> {
        override fun onChanged(reload: Boolean?) {
            if (reload == true) {
                onRefresh()

                cardListSharedViewModel.loading.value = false
            }
        }
    }

    private inner class CardsStateObserver : Observer<PaymentMethodsViewModel.ViewState> {
        override fun onChanged(state: PaymentMethodsViewModel.ViewState) {
            val availableCards = state.availableCards
            val availableWallets = state.availableWallets

            // There are three outcomes: an error with a fallback to already loaded data, still
            // loading, or both lists succeeded.
            if (hasStatusError(availableCards?.status, availableWallets?.status)) {
                // Show already loaded data before falling back to the error message
                val cards = availableCards?.data
                val wallets = availableWallets?.data

                if (!bindIfLoaded(cards, wallets)) {
                    showErrorMessage()
                }
            } else if ((availableCards?.status != Status.SUCCESS) ||
                (availableWallets?.status != Status.SUCCESS)) {
                view?.findViewById<StatusViews>(ViewIds.companions)?.setState(StatusViews.State.LOADING)
            } else {
                val cards = availableCards?.data
                val wallets = availableWallets?.data
                bindData(cards, wallets)
                view?.findViewById<StatusViews>(ViewIds.companions)?.setState(StatusViews.State.SUCCESS_LOAD)
                // The empty state replaces SUCCESS_LOAD only when both lists are empty. In
                // edit-wallet mode adapter.wallets is not refreshed by bindData, so it keeps its
                // earlier contents.
                if (adapter.cards.isEmpty() &&
                    adapter.wallets.isEmpty()) {
                    view?.findViewById<StatusViews>(ViewIds.companions)?.setState(StatusViews.State.EMPTY)
                }
            }
        }
    }
}
