/*
 * Shows a screen that fetches a PayPal token, loads the PayPal web flow for that token in a
 * WebView, and reacts to where the flow ends. When the view is bound, the controller observes the
 * token resource from PayPalViewModel. A SUCCESS with a token calls loadPage, and an ERROR closes
 * the screen. loadPage checks each finished page URL for a success or cancel marker and sends
 * control to handleSuccess or handleCancel. Injection and the two activity-scoped shared view
 * models are set up in onFirstViewCreated, and handleSuccess relies on those view models being in
 * place.
 */
package io.parking.core.ui.paypal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.data.Status
import io.parking.core.data.api.ApiSettings
import io.parking.core.data.reObserve
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.payment.LoadingViewModel
import io.parking.core.ui.payments.ConfirmPaymentFragment
import io.parking.core.ui.payments.PaymentSharedViewModel
import javax.inject.Inject

/**
 * Adds PayPal as a payment method through the PayPal web flow.
 */
class PayPalAddFragment(args: Bundle) : BaseController(args) {

    companion object {
        /**
         * Builds the argument bundle. A null quoteId leaves "quote_id" out, so onViewBound later
         * reads it back as 0, meaning no quote.
         */
        fun create(quoteId: Long?, fromPurchaseWallet: Boolean): PayPalAddFragment {
            val bundle = Bundle()
            quoteId?.let { bundle.putLong("quote_id", quoteId) }
            bundle.putBoolean("from_purchase_wallet", fromPurchaseWallet)
            return PayPalAddFragment(bundle)
        }
    }

    private var quoteId: Long? = null
    /**
     * Observer that ignores every value; it is the one handed to reObserve for the loading
     * LiveData.
     */
    private object EmptyBooleanObserver : Observer<Boolean> {
        override fun onChanged(t: Boolean?) {}
    }

    private fun handleCancel() {
        removeFromRouter()
    }

    private fun handleSuccess() {
        // Opened from the purchase wallet: select PayPal and go back to the quote
        if (args.getBoolean("from_purchase_wallet")) {
            // The selection is stored in a view model scoped to the host activity, so other
            // screens of the same activity read the same choice.
            paymentSharedViewModel.selectPaymentOption(ConfirmPaymentFragment.PayPalPaymentOption(0))
            // Without a quote id nothing is opened, so the screen stays in place after a success.
            quoteId?.let { quoteId ->
                mainNavigationEventHandler.openDetailWithTarget(
                        router, quoteId, this, startPurchase = true, addPay = true
                )
            }
        } else {
            // Sets the activity-shared loading flag before closing, so any screen observing
            // LoadingViewModel sees a loading state.
            cardListSharedViewModel.loading.value = true
            removeFromRouter()
        }
    }

    private fun loadPage(token: String) {
        // Returns without loading anything when this controller currently has no view.
        val webView = view?.findViewById<WebView>(R.id.paypalWebview) ?: return
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Hide web view loader when page is finished
                this@PayPalAddFragment.view?.findViewById<LinearLayout>(R.id.webViewLoader)?.visibility = View.GONE
                // Both checks are substring matches on the whole URL, so a URL such as
                // .../done?paypal_success=1 counts as success. Success is checked first if both
                // markers appear.
                if (url != null && url.contains("paypal_success=1")) {
                    handleSuccess() // success
                } else if (url != null && url.contains("paypal_canceled=1")) {
                    handleCancel() // cancel
                }
            }
        }
        // Cookies and JavaScript are turned on before loadUrl, so the first page of the flow
        // already gets them.
        CookieManager.getInstance().setAcceptCookie(true)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.builtInZoomControls = false
        webSettings.setSupportZoom(false)
        // The URL is the base URL, then the paypalUrl string resource, then the token, joined with
        // no separator added.
        webView.loadUrl(ApiSettings.getBaseUrl(webView.context) + getStringSafe(R.string.paypalUrl) + token)
    }

    @Inject
    lateinit var viewModel: PayPalViewModel
    private lateinit var paymentSharedViewModel: PaymentSharedViewModel
    private lateinit var cardListSharedViewModel: LoadingViewModel

    @Inject
    lateinit var mainNavigationEventHandler: AppNavigator

    override val screenName = "account_add_paypal"

    private val observer: Observer<Boolean> = EmptyBooleanObserver

    /** The token request of the current view; a rebuilt view drops the old one's observer. */
    private var tokenResource: LiveData<*>? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.view_add_paypal, container, false)

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        view.findViewById<TextView>(ViewIds.title).text = activity?.getString(R.string.add_payment)
        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        setupToolbar(toolbar)
        viewModel.getLoading().reObserve(this, observer)
        // getLong returns 0 for a missing key, so 0 serves as the no-quote value and maps to null.
        quoteId = args.getLong("quote_id").let {
            if (it != 0L) {
                args.getLong("quote_id")
            } else {
                null
            }
        }
        // payPalTokenResource builds a new LiveData on each read, so this detaches the LiveData
        // from an earlier bind; otherwise it would keep delivering results to this controller.
        tokenResource?.removeObservers(this)
        viewModel.payPalTokenResource.also { tokenResource = it }.observe(this, Observer { resource ->
            when (resource?.status) {
                // Every lowercase "%2d" in the token becomes "-" before the token goes into the
                // URL. A missing data or token leaves the page unloaded.
                Status.SUCCESS -> resource.data?.let { data ->
                            data.token?.let { token ->
                                loadPage(
                                        token.replace(
                                        "%2d",
                                        "-"
                                )
                        )
                    }
                }
                // A failed token request closes the screen; LOADING and null statuses do nothing
                // here.
                Status.ERROR -> removeFromRouter()
                else -> Unit
            }
        })

    }

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        // Injection fills viewModel and mainNavigationEventHandler, which onViewBound and
        // handleSuccess use.
        ConductorInjection.inject(this)

        // Both shared view models come from the host activity's provider. A missing activity
        // throws instead of leaving the lateinit fields unset.
        paymentSharedViewModel = activity?.let {
            ViewModelProviders.of(it as FragmentActivity).get(PaymentSharedViewModel::class.java)
        } ?: throw  Exception("Invalid Activity")
        cardListSharedViewModel = activity?.let {
            ViewModelProviders.of(it as FragmentActivity).get(LoadingViewModel::class.java)
        } ?: throw  Exception("Invalid Activity")

    }
}
