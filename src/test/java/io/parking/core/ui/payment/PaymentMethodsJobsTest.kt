/*
 * Runs the account page's payment jobs from sign-in onwards, driving the screens by their visible
 * texts. A separate OkHttp client calls the same server's API to set the account up beforehand and
 * to check what the server holds afterwards. openPayments gets a token, runs the test's setup with
 * it and only then navigates, so the list loads what the setup created. The click helpers first
 * wait until the target is shown and enabled, because screens fill in asynchronously.
 */
package io.parking.core.ui.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.AppHarness
import io.parking.core.data.api.ApiSettings
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerInstanceKey
import io.parking.core.ui.widgets.LoadingButton
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Jobs 15-18 from the app's start for a signed-in user: the account page's payment methods,
 * cards, PayPal and wallet settings, against the stand-in server. What the user already has
 * (a wallet, PayPal) is set up through the server's own API.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentMethodsJobsTest {
    private val harness = AppHarness()
    /**
     * The same base URL the app uses. Paths are appended straight after it, so it is expected to
     * end with a slash.
     */
    private val base = ApiSettings.getBaseUrl(harness.app)
    /**
     * Carries no app session; each api call is handed its bearer token explicitly.
     */
    private val http = OkHttpClient()

    @After
    fun tearDown() = harness.close()

    @Test
    fun listShowsTheServersCardsWalletsAndPayPal() {
        val screen = openPayments { token ->
            buyWallet(token)
            linkPayPal(token)
        }
        harness.waitUntil { harness.texts(screen).containsAll(listOf("Personal - 4242", "Springfield Wallet", "PayPal")) }
    }

    @Test
    fun addCardRejectsAnInvalidNumberThenSavesTheCard() {
        val screen = openPayments()
        addMethod(screen, "Credit card")
        harness.waitUntil { screen.findViewById<View>(R.id.cardNumber) != null }
        // Differs from the valid Visa number below only in its last digit.
        screen.findViewById<EditText>(R.id.cardNumber).setText("4111111111111112") // fails the check digit
        screen.findViewById<EditText>(R.id.expiry).setText("12/30")
        screen.findViewById<EditText>(R.id.cvv).setText("123")
        clickButton(screen, R.id.saveButton)
        harness.waitUntil { "The card number is not valid." in harness.texts(screen) }

        screen.findViewById<EditText>(R.id.cardNumber).setText("4111111111111111")
        clickButton(screen, R.id.saveButton)
        harness.waitUntil { "Visa - 1111" in harness.texts(screen) }
        // Two cards: the 4242 card that openPayments waits for, plus the card just saved.
        assertEquals(2, api("GET", "cards", token = serverToken()).asJsonArrayCount())
    }

    @Test
    fun cardDetailRemovesTheCard() {
        val screen = openPayments()
        clickText(screen, "Personal - 4242")
        harness.waitUntil { "Expires 08/31" in harness.texts(screen) }
        clickButton(screen, R.id.deleteButton)
        harness.waitUntil { screen.findViewById<View>(R.id.deleteButton) == null && "Personal - 4242" !in harness.texts(screen) }
        assertEquals(0, api("GET", "cards", token = serverToken()).asJsonArrayCount())
    }

    @Test
    fun addPayPalThroughTheWebFlow() {
        val screen = openPayments()
        addMethod(screen, "PayPal")
        var page: String? = null
        // Polls until the WebView exists and has been asked to load a URL, keeping that URL in
        // page.
        harness.waitUntil { screen.findViewById<WebView>(R.id.paypalWebview)?.let { shadowOf(it).lastLoadedUrl }?.also { page = it } != null }
        assertTrue(page!!, page!!.startsWith(base + "paypal/checkout?token="))
        // the user agrees on the page the app opened; the flow ends on a page marked paypal_success=1
        val agree = Regex("href=\"([^\"]+)\"").find(get(page!!).body()!!.string())!!.groupValues[1]
        // OkHttp follows redirects by default, so request().url() is the final page the agree link
        // leads to.
        val done = get(base.trimEnd('/') + agree).request().url().toString()
        val webView = screen.findViewById<WebView>(R.id.paypalWebview)
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called by hand
        // with that final URL.
        shadowOf(webView).webViewClient.onPageFinished(webView, done)
        harness.waitUntil { screen.findViewById<View>(R.id.paypalWebview) == null && "PayPal" in harness.texts(screen) }
    }

    @Test
    fun removingPayPalDeletesItOnTheServer() {
        val screen = openPayments { linkPayPal(it) }
        clickText(screen, "PayPal")
        harness.waitUntil { screen.findViewById<View>(R.id.deleteButton) != null }
        clickButton(screen, R.id.deleteButton)
        harness.waitUntil { screen.findViewById<View>(R.id.deleteButton) == null && "Personal - 4242" in harness.texts(screen) }
        harness.waitUntil { "PayPal" !in harness.texts(screen) }
        // An absent paypal_id and a JSON null both count as removed.
        assertTrue(api("GET", "users/me", token = serverToken()).asJsonObject.get("paypal_id").let { it == null || it.isJsonNull })
    }

    @Test
    fun editWalletSavesItsFundingSourceAndReloadAmount() {
        // Set inside the setup lambda, which openPayments runs before opening the screen, so both
        // hold values by the time they are read.
        var walletId = 0L
        var token = ""
        val screen = openPayments {
            token = it
            walletId = buyWallet(it)
            linkPayPal(it)
        }
        clickText(screen, "Springfield Wallet")
        harness.waitUntil { "Manage wallet" in harness.texts(screen) && screen.findViewById<View>(R.id.reloadValue) != null }
        // the funding source is picked from the payment methods (wallets are not offered there)
        screen.findViewById<View>(R.id.paymentSelector).performClick()
        harness.waitUntil { "PayPal" in harness.texts(screen) && "Manage wallet" !in harness.texts(screen) }
        clickText(screen, "PayPal")
        harness.waitUntil { "Manage wallet" in harness.texts(screen) && screen.findViewById<View>(R.id.reloadValue) != null }
        // the second reload option, 50
        val options = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Exactly two reload options are expected; child 1 is the second, shown as $50.00.
        harness.waitUntil { options.childCount == 2 }
        assertEquals("$50.00", options.getChildAt(1).findViewById<TextView>(R.id.reloadValue).text.toString())
        options.getChildAt(1).performClick()
        clickButton(screen, R.id.saveButton)
        harness.waitUntil { "Manage wallet" !in harness.texts(screen) }
        val wallet = api("GET", "wallets/$walletId", token = token).asJsonObject
        assertEquals(50f, wallet.get("rechargeAmount").asFloat)
        // The funding source must be PayPal: the card is absent or null, and paypal_id is present
        // and not null.
        assertTrue(wallet.get("card")?.isJsonNull != false && wallet.get("paypal_id")?.isJsonNull == false)
    }

    @Test
    fun walletHistoryListsTheServersTransactions() {
        val screen = openPayments { buyWallet(it) }
        clickText(screen, "Springfield Wallet")
        harness.waitUntil { "Manage wallet" in harness.texts(screen) }
        harness.waitUntil { screen.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_view_wallet_history) != null }
        // performIdentifierAction fires the menu item as a tap would.
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_view_wallet_history, 0)
        harness.waitUntil { harness.texts(screen).containsAll(listOf("Purchase", "Payment")) }
    }

    @Test
    fun checkoutPaysWithACardPickedFromTheList() {
        val main = harness.signInByEmail()
        val token = serverToken()
        buyWallet(token)
        // Same quote as buyWallet's: zone 2, vehicle 1, 60 minutes.
        val quote = api("POST", "quotes", """{"zone_id":2,"vehicle_id":1,"duration":60}""", token).asJsonObject.get("id").asLong
        // the checkout as quick park opens it for this quote
        main.startActivity(Intent(main, ControllerActivity::class.java)
                .putExtra("CONTROLLER_KEY", ControllerInstanceKey.CONFIRM_PAYMENT_CONTROLLER)
                .putExtra("QUICK_PARK_BUNDLE_KEY", Bundle().apply {
                    putLong("QUOTE_ID", quote)
                    putString("ZONE_NUMBER", "202")
                    putString("ZONE_NAME", "Civic Center Lot")
                    putString("SPACE_OR_LPN", "ABC123")
                }))
        // follow returns the ControllerActivity started just above.
        val checkout = harness.follow(main)
        harness.waitUntil { "Springfield Wallet" in harness.texts(checkout) } // the wallet comes first
        checkout.findViewById<View>(R.id.paymentSelector).performClick()
        clickText(checkout, "Personal - 4242")
        // The selector shows the chosen card as "* 4242" in place of the wallet.
        harness.waitUntil { "* 4242" in harness.texts(checkout) && "Springfield Wallet" !in harness.texts(checkout) }
    }

    /**
     * Signs in from the app's start and opens the account page's payment methods, after [arrange]
     * has set up the account through the server's API (given a token of the user's).
     */
    private fun openPayments(arrange: (String) -> Unit = {}): Activity {
        val main = harness.signInByEmail()
        arrange(serverToken())
        harness.waitUntil { findText(main.window.decorView, "Payment methods") != null }
        clickText(main, "Payment methods")
        val screen = harness.follow(main)
        harness.waitUntil { "Personal - 4242" in harness.texts(screen) }
        return screen
    }

    private fun addMethod(screen: Activity, kind: String) {
        // The toolbar's menu may fill in after the screen appears, so the add item is awaited
        // before it is fired.
        harness.waitUntil { screen.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.action_add_payment_method) != null }
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_add_payment_method, 0)
        // The latest dialog is the sheet listing the kinds of method; the wait ends once picking a
        // kind has closed it.
        val sheet = ShadowDialog.getLatestDialog()
        clickOn(findText(sheet.window!!.decorView, kind)!!)
        harness.waitUntil { !sheet.isShowing }
    }

    private fun clickButton(screen: Activity, id: Int) {
        // Waits for the LoadingButton's inner button to exist and be enabled, since clicking a
        // disabled button does nothing.
        harness.waitUntil { screen.findViewById<LoadingButton>(id)?.button?.isEnabled == true }
        screen.findViewById<LoadingButton>(id).button!!.performClick()
    }

    private fun clickText(activity: Activity, text: String) {
        harness.waitUntil { findText(activity.window.decorView, text)?.isShown == true }
        clickOn(findText(activity.window.decorView, text)!!)
    }

    /** Clicks the nearest view that handles clicks, from [view] up. */
    private fun clickOn(view: View) {
        var target: View = view
        // Climbs parents until one has click listeners. If nothing up to the root has any, the
        // cast fails there.
        while (!target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
        harness.waitUntil { true }
    }

    /**
     * Depth-first and lazy: it returns the first shown TextView whose text matches exactly,
     * without visiting the rest.
     */
    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findText(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    // The server's API, as the user's account already stands

    private fun get(url: String) = http.newCall(Request.Builder().url(url).build()).execute()

    /**
     * Builds base + "v1/parking/" + path, sends any body as JSON and adds a bearer header when a
     * token is given. An empty reply becomes an empty JsonObject, so calls whose reply is ignored
     * do not fail to parse.
     */
    private fun api(method: String, path: String, body: String? = null, token: String? = null) =
            http.newCall(Request.Builder().url(base + "v1/parking/" + path)
                    .method(method, body?.let { RequestBody.create(MediaType.parse("application/json"), it) })
                    .apply { token?.let { header("Authorization", "Bearer $it") } }.build()).execute()
                    .body()!!.string().let { if (it.isBlank()) JsonObject() else JsonParser().parse(it) }

    private fun com.google.gson.JsonElement.asJsonArrayCount() = asJsonArray.size()

    /**
     * The email sign-in done by hand: request a code, read it from the harness's server, then
     * exchange it for a token. Each call yields a fresh token.
     */
    private fun serverToken(email: String = "driver@example.com"): String {
        api("POST", "auth/code", """{"method":"EMAIL","identifier":"$email"}""")
        val code = harness.server.lastCode(email)
        return api("POST", "auth/token", """{"identifier":"$email","code":"$code"}""").asJsonObject.get("token").asString
    }

    /** Parks an hour in the wallet zone, buying the Springfield wallet with the visa card; its id. */
    private fun buyWallet(token: String): Long {
        // Pays for the hour with offer 1, funded by card 1, which buys the wallet. The first
        // wallet in the list is taken to be that one.
        val quote = api("POST", "quotes", """{"zone_id":2,"vehicle_id":1,"duration":60}""", token).asJsonObject.get("id").asLong
        val payment = """{"type":"offer","id":1,"funding_source":{"card_id":1,"card_type":"visa"}}"""
        api("POST", "sessions", """{"quote_id":$quote,"payment":$payment}""", token)
        return api("GET", "wallets", token = token).asJsonArray[0].asJsonObject.get("id").asLong
    }

    private fun linkPayPal(token: String) {
        // Approves the PayPal token by calling the server's approve page directly; close()
        // releases the response.
        val payPalToken = api("GET", "users/me/paypal/token", token = token).asJsonObject.get("token").asString
        get(base + "paypal/approve?token=$payPalToken").close()
    }
}
