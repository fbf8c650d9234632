/*
 * Builds each screen with its arguments and shows it in one of three ways. It can wrap the screen
 * in a Conductor RouterTransaction and push it, set it as root or swap it onto the top of a
 * Router, or pass it to ControllerNavigator.show. Map sheets are placed instead with
 * FragmentManager transactions that replace the content of a given view, and onboarding starts an
 * Activity. Many public methods are thin aliases that forward to another method with fixed or
 * converted arguments. Apart from the events relay the class holds no state, so its methods can be
 * called in any order.
 */
package io.parking.core.ui.navigation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.base.TransactionFactory
import io.parking.core.ui.paypal.PayPalAddFragment
import io.parking.core.ui.account.paypal.EditPayPalFragment
import io.parking.core.ui.payment.AddCardController
import io.parking.core.ui.payment.CardDetailController
import io.parking.core.ui.account.wallet.EditWalletFragment
import io.parking.core.ui.accountsettings.AccountSettingsTarget
import io.parking.core.ui.screens.country.picker.CountryPickerController
import io.parking.core.ui.screens.findparking.map.NearbyZonesFragment
import io.parking.core.ui.findparking.map.PoiDetailBottomSheetFragment
import io.parking.core.ui.screens.findparking.map.ZoneDetailBottomSheetFragment
import io.parking.core.ui.screens.help.HelpController
import io.parking.core.ui.actions.HistoryDetailController
import io.parking.core.ui.screens.history.about.AboutController
import io.parking.core.ui.screens.kiosk.KioskController
import io.parking.core.ui.screens.newsession.NewSessionController
import io.parking.core.ui.payments.ConfirmPaymentFragment
import io.parking.core.ui.payments.PaymentListController
import io.parking.core.ui.payments.WalletFragment
import io.parking.core.ui.payment.PaymentsController
import io.parking.core.ui.review.AppReviewDialog
import io.parking.core.ui.action.CreateSessionController
import io.parking.core.ui.addtime.AddTimeController
import io.parking.core.ui.screens.sessiondetail.SessionDetailController
import io.parking.core.ui.settings.SettingsFragment
import io.parking.core.ui.vehicle.add.AddVehicleController
import io.parking.core.ui.vehicle.edit.EditVehicleController
import io.parking.core.ui.screens.vehicle.quick.QuickController
import io.parking.core.ui.account.wallet.WalletHistoryController
import io.parking.core.ui.widgets.controller.ControllerNavigator
import io.parking.core.ui.widgets.controller.MessageController
import io.parking.core.ui.widgets.controller.addChangeHandlers
import io.parking.core.utils.events.EventRelay
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ui.format.createBottomSheet

/**
 * Central place for navigation. All navigation in the application calls into this class, which creates
 * the screen with its arguments and hands it to the given router or fragment manager.
 */
class AppNavigator: TransactionFactory() {

    /**
     * Kinds of navigation request carried on events; within this class only SESSION is ever
     * posted.
     */
    enum class NavigationEvent {
        ACCOUNT,
        SESSION,
        NEW_SESSION,
        FIND_PARKING,
        FIND_PARKING_CREATE_SESSION,
        LOGOUT
    }

    /**
     * Pairs an event with optional extras; bundle defaults to null, which is what postSessionEvent
     * sends.
     */
    data class EventBundle(val event: NavigationEvent, val bundle: Bundle? = null)

    /**
     * One relay per navigator, so an observer of it sees the events posted by every caller that
     * shares this instance.
     */
    val events = EventRelay<EventBundle>()

    fun postSessionEvent() {
        events.post(EventBundle(NavigationEvent.SESSION))
    }

    fun openAddTime(router: Router, sessionId: Long, target: Controller) {
        // FadeChangeHandler(false) leaves the view underneath in the hierarchy, so the previous
        // screen stays drawn behind this one; openSessionDetail and openAppReview use the same
        // pair.
        val transaction = RouterTransaction.with(AddTimeController.newInstance(sessionId, target)).apply {
            this.pushChangeHandler(FadeChangeHandler(false))
            this.popChangeHandler(FadeChangeHandler())
        }

        // Pushing keeps the target controller on the backstack beneath, so popping this screen
        // returns to it.
        router.pushController(transaction)
    }

    fun openAccountSettings(router: Router) {
        // setRoot replaces the whole backstack with this one screen, so every earlier screen on
        // this router is dropped.
        router.setRoot(horizontalTransaction(AccountSettingsTarget()))
    }

    fun openEditVehicle(router: Router, vehicleId: Long, target: Controller) {
        // The target is handed to create here, not set with setTargetController as in
        // openDetailWithTarget.
        router.pushController(horizontalTransaction(EditVehicleController.create(vehicleId, target)))
    }

    fun openSessionDetail(router: Router, sessionId: Long) {
        val transaction = RouterTransaction.with(SessionDetailController.create(sessionId)).apply {
            this.pushChangeHandler(FadeChangeHandler(false))
            this.popChangeHandler(FadeChangeHandler())
        }

        router.pushController(transaction)
    }

    fun openEditPayPal(router: Router) {
        router.pushController(horizontalTransaction(EditPayPalFragment.create()))
    }

    fun openSettingsScreen(router: Router) {
        // replaceTopController swaps out the current top screen, so going back from settings lands
        // on the screen that was below the caller.
        router.replaceTopController(horizontalTransaction(SettingsFragment()))
    }

    fun openNewSessionScreen(router: Router) {
        val transaction = RouterTransaction.with(NewSessionController())
        // Change handlers come from the addChangeHandlers extension rather than from
        // horizontalTransaction.
        transaction.addChangeHandlers()

        router.setRoot(transaction)
    }

    fun openAddVehicle(router: Router) {
        ControllerNavigator.show(router, AddVehicleController())
    }

    fun openAboutScreen(router: Router) {
        router.setRoot(horizontalTransaction(AboutController()))
    }

    fun openHelpScreen(router: Router) {
        router.pushController(horizontalTransaction(HelpController()))
    }

    /**
     * Opens the wallet purchase for the quote; with [addPay] it replaces the top screen.
     */
    fun openDetailWithTarget(router: Router, quoteId: Long, target: Controller, startPurchase: Boolean = false, addPay: Boolean = false) {
        // startPurchase is forwarded unchanged; the two aliases below pass either showCardList or
        // the default false.
        val detail = WalletFragment.newInstance(quoteId, startPurchase)

        // The target is set on the instance before it is wrapped, so it travels with the
        // controller whichever branch runs.
        detail.setTargetController(target)

        // With addPay the wallet screen takes the place of the current top screen; without it, it
        // is pushed and the current screen stays beneath.
        if (addPay) {
            router.replaceTopController(horizontalTransaction(detail))
        } else {
            router.pushController(horizontalTransaction(detail))
        }
    }


    /**
     * Opens an activity, then performs a finish() on the activity passed in
     * */
    fun openOnboardingAndFinish(activity: Activity) = activity.run {
        // The new activity is started before finish(); unlike ActivityLauncher.startOnboarding,
        // this passes no extras and sets no transition.
        startActivity(Intent(this, OnBoardingActivity::class.java))
        finish()
    }

    fun openEditWallet(router: Router, walletId: Long) {
        router.pushController(horizontalTransaction(EditWalletFragment.create(walletId)))
    }

    fun openFilteredList(
            walletPurchase: Boolean,
            flags: MutableList<Boolean>?,
            router: Router,
            zoneId: Long,
            quoteId: Long,
            acceptedTypes: List<String>?,
            walletIds: MutableList<Long>?,
            target: Controller
    ) {
        // create takes its arguments in a different order from this method's parameters: zone,
        // quote, accepted types, wallet ids, flags, then walletPurchase. Keep them matched by
        // position when either signature changes.
        val controller = PaymentListController.create(zoneId, quoteId, acceptedTypes, walletIds, flags, walletPurchase).apply {
            // apply returns the controller itself, so the target is set before the controller is
            // wrapped in a transaction.
            this.setTargetController(target)
        }

        router.pushController(horizontalTransaction(controller))
    }

    /**
     * Makes mutable copies of both lists for openFilteredList; a null list stays null.
     */
    fun openCardForm(walletPurchase: Boolean, flags: List<Boolean>?, router: Router, zoneId: Long, quoteId: Long,
                     acceptedTypes: List<String>?, walletIds: List<Long>?, target: Controller) =
        openFilteredList(walletPurchase, flags?.toMutableList(), router, zoneId, quoteId, acceptedTypes, walletIds?.toMutableList(), target)

    fun openParkingHistory(router: Router, sessionId: Long) {
        router.pushController(horizontalTransaction(HistoryDetailController.create(sessionId)))
    }

    fun openWalletScreen(router: Router, walletId: Long, walletCurrency: String) {
        router.pushController(horizontalTransaction(WalletHistoryController.create(walletId, walletCurrency)))
    }

    fun openQuickScreen(router: Router) {
        router.setRoot(horizontalTransaction(QuickController()))
    }

    fun openCardDetail(router: Router, cardId: Long) {
        router.pushController(horizontalTransaction(CardDetailController.create(cardId)))
    }

    /**
     * Opens the same CardDetailController as openCardDetail, with id passed as its argument.
     */
    fun openAccountOverview(router: Router, id: Long) {
        router.pushController(horizontalTransaction(CardDetailController.create(id)))
    }

    /** Asks which kind of payment method to add: a card or PayPal. */
    fun showAddPaymentMethod(router: Router) {
        // When the router has no activity, nothing is shown and the method returns quietly.
        val activity = router.activity ?: return
        createBottomSheet(activity) {
            items = listOf(activity.getString(R.string.credit_card), activity.getString(R.string.paypal))
            // Position 0, the credit card entry, opens the card form with default arguments; any
            // other position opens PayPal with a null quote and fromPurchaseWallet false.
            onItemSelected = { _, position -> if (position == 0) openAddCardForm(router) else openPaypal(router, null, false) }
        }.show()
    }

    fun openKioskScreen(router: Router) {
        router.setRoot(horizontalTransaction(KioskController()))
    }

    fun openCountryPicker(router: Router, targetController: Controller, currentCountryISO: String) {
        // The target controller goes into create together with the current ISO code.
        ControllerNavigator.show(router, CountryPickerController.create(currentCountryISO, targetController))
    }

    fun openAppReview(router: Router, userId: Long) {
        val reviewDialog = AppReviewDialog.create(userId)

        val transaction = RouterTransaction.with(reviewDialog).apply {
            this.pushChangeHandler(FadeChangeHandler(false))
            this.popChangeHandler(FadeChangeHandler())
        }

        router.pushController(transaction)
    }

    fun openActiveSessionDetail(router: Router, sessionId: Long) {
        // Same controller as openParkingHistory, but with true as the second create argument and
        // wrapped by verticalTransaction.
        router.pushController(verticalTransaction(HistoryDetailController.create(sessionId, true)))
    }

    /**
     * quoteId may be null and fromPurchaseWallet defaults to false; both go to create unchanged.
     */
    fun openAddCardForm(router: Router, quoteId: Long? = null, fromPurchaseWallet: Boolean = false) {
        val controller = AddCardController.create(quoteId, fromPurchaseWallet)

        ControllerNavigator.show(router, controller)
    }

    fun openPaypal(router: Router, quoteId: Long?, fromPurchaseWallet: Boolean) {
        // PayPal counterpart of openAddCardForm; here quoteId and fromPurchaseWallet have no
        // defaults.
        val controller = PayPalAddFragment.create(quoteId, fromPurchaseWallet)

        ControllerNavigator.show(router, controller)
    }

    fun openConfirmPayment(
            router: Router,
            quoteId: Long,
            sessionId: Long? = null,
            isQuickPark: Boolean = false,
            zoneName: String,
            spaceOrLpn: String,
            zoneNumber: String,
            isSmsEnabled: Boolean? = false,
            openSessionDetail: Boolean = false,
            paymentAccountId: Long? = null
    ) {
        // zoneNumber comes before spaceOrLpn here, the reverse of this method's parameters; both
        // are Strings, so a swap would still compile.
        val controller = ConfirmPaymentFragment.newInstance(
                zoneName,
                zoneNumber,
                spaceOrLpn,
                quoteId,
                sessionId,
                isQuickPark,
                isSmsEnabled,
                openSessionDetail,
                paymentAccountId)

        // From active sessions the screen goes straight to the router in a vertical transaction;
        // all others go through ControllerNavigator. Both paths use the string ConfirmPaymentTag, so a rename must
        // change both.
        when {
            openSessionDetail -> {
                router.pushController(verticalTransaction(controller).apply {
                    this.tag("ConfirmPaymentTag")
                })
            }

            else -> {
                ControllerNavigator.show(router, controller, tag = "ConfirmPaymentTag")
            }
        }
    }

    /**
     * showCardList lands in the startPurchase position, and addPay stays false, so the wallet
     * screen is always pushed.
     */
    fun openWalletSelector(router: Router, quoteId: Long, target: Controller, showCardList: Boolean) =
            openDetailWithTarget(router, quoteId, target, showCardList)

    /**
     * Both flags keep their false defaults, so this pushes a wallet screen without starting a
     * purchase.
     */
    fun openWalletForm(router: Router, quoteId: Long, target: Controller) = openDetailWithTarget(router, quoteId, target)

    // region POI
    fun showPoiDetailSheet(supportFragmentManager: FragmentManager, view: View){
        // Replaces whatever fragment fills view.id; addToBackStack(null) lets back pop the sheet
        // and restore the previous fragment.
        supportFragmentManager.beginTransaction().run {
            this.replace(view.id, PoiDetailBottomSheetFragment(), "POI_DETAIL_BOTTOM_SHEET_FRAGMENT")
            this.addToBackStack(null)
            this.commit()
        }
    }

    fun showZoneDetailSheet(supportFragmentManager: FragmentManager, view: View){
        supportFragmentManager.beginTransaction().run {
            this.replace(view.id, ZoneDetailBottomSheetFragment(), "ZONE_DETAIL_BOTTOM_SHEET_FRAGMENT")
            this.addToBackStack(null)
            this.commit()
        }
    }

    /**
     * Alias that forwards to showPoiDetailSheet with the same arguments.
     */
    fun openPoiDetail(supportFragmentManager: FragmentManager, view: View) =
        showPoiDetailSheet(supportFragmentManager, view)

    /**
     * Alias that forwards to showZoneDetailSheet with the same arguments.
     */
    fun openZoneDetail(supportFragmentManager: FragmentManager, view: View) =
        showZoneDetailSheet(supportFragmentManager, view)

    fun showNearbyZones(supportFragmentManager: FragmentManager, view: View) {
        val fragment = NearbyZonesFragment()
        // Unlike the two sheets above, this transaction makes no addToBackStack(null) call.
        supportFragmentManager.beginTransaction().run {
            // Because nothing is added to the back stack, back does not undo this replace.
            this.replace(view.id, fragment, "NEARBY_ZONES_FRAGMENT")
            this.commit()
        }
    }
    // endregion

    fun openPaymentMethods(router: Router, target: Controller?, editWallet: Boolean = false, removeOthers: Boolean = false) {
        val controller = PaymentsController.create(editWallet)
        // target may be null and is passed through to setTargetController as it is.
        controller.setTargetController(target)

        // removeOthers makes payments the only screen on the router; otherwise it is pushed over
        // the current one.
        if (removeOthers) {
            router.setRoot(horizontalTransaction(controller))
        } else {
            router.pushController(horizontalTransaction(controller))
        }
    }

    /**
     * withWallet lands in the editWallet position and removeOthers stays false, so the picker is
     * always pushed.
     */
    fun openPaymentPicker(router: Router, target: Controller, withWallet: Boolean) = openPaymentMethods(router, target, withWallet)

    fun openCreateSession(router: Router, zoneId: Long?, asRoot: Boolean) {
        // false is always the first create argument here; a null zoneId is forwarded as is.
        val transaction = RouterTransaction.with(CreateSessionController.create(false, zoneId)).apply {
            // FadeChangeHandler() with its default removes the view underneath on push, unlike the
            // FadeChangeHandler(false) pushes above.
            this.pushChangeHandler(FadeChangeHandler())
            this.popChangeHandler(FadeChangeHandler())
        }

        // asRoot true clears the backstack to this screen; false pushes it over the current one.
        when (asRoot) {
            true -> router.setRoot(transaction)
            false -> router.pushController(transaction)
        }
    }

    fun openMessageScreen(router: Router, message: String?) {
        // message is passed by name to create and may be null.
        router.pushController(horizontalTransaction(MessageController.create(message = message)))
    }
}
