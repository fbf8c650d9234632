/*
 * Drives the checkout's payment adapter from plain lists and flags under Robolectric and checks
 * the row order it derives. It then binds one wallet holder under two flag sets and compares what
 * its clicks emit. The second test rebinds one holder of the singular PaymentMethodAdapter, first
 * to a wallet that can't pay and then to one that can, and reads the views' visibility.
 */
package io.parking.core.ui.payments

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.Offer
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.payment.PaymentMethodAdapter
import io.parking.core.ui.payments.PaymentMethodsAdapter.DisplayItem
import io.parking.core.ui.payments.PaymentMethodsAdapter.DisplayItem.ItemType.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The checkout's payment list: its sections follow the quote, and a wallet that can't pay says why. */
@RunWith(RobolectricTestRunner::class)
class PaymentMethodsAdapterTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
    private val offer = Offer(1, "City Wallet", "USD", listOf(Offer.ChargeOption(0.5f, 20f)), listOf("visa"))
    private val visa = Card(1, "visa", null, "4242", 2031, 8)
    private val amex = Card(2, "amex", null, "0005", 2031, 8)
    /**
     * Wallet 7 is the one named in walletIds below; its card is visa, which runs to 2031.
     */
    private val wallet = Wallet(7, false, 1f, visa, null, offer, 20f)

    @Test
    fun sectionsFollowTheQuoteAndWalletErrorsAreEmitted() {
        val adapter = PaymentMethodsAdapter(context).apply {
            acceptedTypes = listOf("visa", "paypal")
            walletIds = listOf(7L)
            flags = listOf(true, false, true) // reload required, auto reload off, has a funding source
            paypalEnabled = true
            wallets = listOf(wallet, wallet.copy(id = 8))
            cards = listOf(visa, amex)
        }
        // Two wallets go in but only one WALLET row comes out, matching walletIds; amex, whose
        // type is not in acceptedTypes, ends up alone in the last section, after PayPal.
        assertEquals(listOf(TITLE, WALLET, TITLE, CARD, TITLE, PAYPAL, TITLE, CARD), adapter.items.map { it.type })
        assertEquals(amex, adapter.items.last().data)

        // WALLET.ordinal is passed as the view type, so this holder is a wallet row.
        val holder = adapter.onCreateViewHolder(FrameLayout(context), WALLET.ordinal)
        // The subscription is made before any click, so every item the row emits is recorded.
        val clicks = adapter.stream.test()
        // Position 1 is the WALLET row, right after the first TITLE.
        adapter.onBindViewHolder(holder, 1)
        holder.itemView.performClick()
        // the row is bound again once the wallet can pay: its old error is not sent with it
        adapter.flags = listOf(false, true, true)
        adapter.onBindViewHolder(holder, 1)
        holder.itemView.performClick()
        // The first click, under the flags that need a reload, carries UNSELECTED_RELOAD_AMOUNT;
        // the second, after the flags changed, carries no error.
        clicks.assertValues(DisplayItem(WALLET, wallet, PaymentMethodsAdapter.WalletError.UNSELECTED_RELOAD_AMOUNT),
                DisplayItem(WALLET, wallet))
    }

    /** Payment methods' list: a row reused for a wallet that can pay shows its balance, not the last one's error. */
    @Test
    fun aReusedWalletRowDropsTheExpiredCardError() {
        // The same wallet with a card that expired in 2020, bound at position 1 and so ahead of
        // the valid wallet at position 2.
        val expired = wallet.copy(id = 8, card = visa.copy(year = 2020))
        val adapter = PaymentMethodAdapter(context).apply { wallets = listOf(expired, wallet) }
        val holder = adapter.onCreateViewHolder(FrameLayout(context), WALLET.ordinal)
        val row = { id: Int -> holder.itemView.findViewById<View>(id).visibility }
        adapter.onBindViewHolder(holder, 1)
        assertEquals(View.VISIBLE, row(R.id.errorInWallet))
        // Rebinding the same holder to the next wallet is how RecyclerView reuses a row; any view
        // the first bind set must be set again here.
        adapter.onBindViewHolder(holder, 2)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), listOf(R.id.balance, R.id.walletUpdateButton, R.id.errorInWallet).map(row))
    }
}
