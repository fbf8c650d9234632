/*
 * Hosts a Conductor router in the controllerRoot layout and opens one starting screen, chosen by a
 * ControllerInstanceKey passed under "CONTROLLER_KEY" in the launch intent. onCreate attaches the
 * router with the saved state, reads the key and applies the enter transition. Only when the
 * router has no root yet does it ask AppNavigator to push the matching controller. finish reads
 * the same key again to choose the exit transition, and a missing key closes the activity with an
 * error toast.
 */
package io.parking.core.ui.activities.controller

import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.ui.base.BaseActivity
import io.parking.core.ui.navigation.AppNavigator

class ControllerActivity : BaseActivity() {

    override fun screenName() = "conductorActivity"

    lateinit var router: Router
    /**
     * Nothing in this class assigns it, so it must be set before onCreate reaches
     * openInitialScreen, or the lateinit access throws.
     */
    lateinit var mainNavigationEventHandler: AppNavigator

    override fun onBackPressed() {
        // With a single controller left, the activity closes rather than letting the router handle
        // back on its last controller.
        if (router.backstackSize == 1) {
            finish()
        } else if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_controller)

        // Passing savedInstanceState lets the router restore its backstack after recreation, which
        // the root check below relies on.
        router = Conductor.attachRouter(
            this, this.findViewById<ChangeHandlerFrameLayout>(ViewIds.controllerRoot), savedInstanceState
        )

        // The safe cast yields null when the extra is absent; the activity then finishes with an
        // error, and onCreate returns before any transition or screen is applied.
        val key = intent?.extras?.getSerializable("CONTROLLER_KEY") as ControllerInstanceKey?
                ?: run {
                    showErrorAndFinish()
                    return
                }

        applyEnterAnimation(key)

        // After recreation the restored backstack already has a root, so the initial screen is not
        // pushed a second time.
        if (!router.hasRootController()) openInitialScreen(key)
    }

    override fun finish() {
        // overridePendingTransition runs after super.finish so that it sets the transition for
        // this closing; with no key, the default transition stays.
        super.finish()
        val key =
            intent?.extras?.getSerializable("CONTROLLER_KEY") as ControllerInstanceKey? ?: return
        applyExitAnimation(key)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            router.popCurrentController()
            true
        }
        else -> false
    }

    private fun applyEnterAnimation(key: ControllerInstanceKey) = when (key) {
        // Passing 0 for both animations opens these three screens with no activity transition.
        ControllerInstanceKey.CREATE_SESSION_CONTROLLER,
        ControllerInstanceKey.SESSION_DETAIL_CONTROLLER,
        ControllerInstanceKey.CONFIRM_PAYMENT_CONTROLLER -> overridePendingTransition(0, 0)
        else -> Unit
    }

    private fun applyExitAnimation(key: ControllerInstanceKey) = when (key) {
        // Create session closes without animation, while session detail and confirm payment slide
        // down on exit.
        ControllerInstanceKey.CREATE_SESSION_CONTROLLER -> overridePendingTransition(0, 0)
        ControllerInstanceKey.SESSION_DETAIL_CONTROLLER,
        ControllerInstanceKey.CONFIRM_PAYMENT_CONTROLLER -> overridePendingTransition(
            0, R.anim.activity_slide_out_down
        )
        else -> Unit
    }

    private fun showErrorAndFinish() {
        // finish also runs applyExitAnimation, which returns early when the intent carries no key.
        finish()
        Toast.makeText(this, resources.getString(R.string.error_try_again), Toast.LENGTH_SHORT)
            .show()
    }

    private fun openInitialScreen(key: ControllerInstanceKey) {
        when (key) {
            ControllerInstanceKey.CREATE_SESSION_CONTROLLER -> {
                // Bundle.getLong returns 0 for an absent key, so this value is null only when the
                // intent has no extras.
                val preDefinedZoneId: Long? =
                    intent?.extras?.getLong("ZONE_ID")

                mainNavigationEventHandler.openCreateSession(
                    router, preDefinedZoneId, true
                )
            }
            ControllerInstanceKey.CONFIRM_PAYMENT_CONTROLLER -> {
                // Without the quick-park bundle the method returns, and the router is left with no
                // root controller.
                val quickParkBundle =
                    intent?.extras?.getBundle("QUICK_PARK_BUNDLE_KEY") ?: return

                mainNavigationEventHandler.openConfirmPayment(
                    router = router,
                    quoteId = quickParkBundle.getLong("QUOTE_ID"),
                    openSessionDetail = true,
                    zoneName = quickParkBundle.getString("ZONE_NAME") ?: "",
                    spaceOrLpn = quickParkBundle.getString("SPACE_OR_LPN") ?: "",
                    zoneNumber = quickParkBundle.getString("ZONE_NUMBER") ?: "",
                    isSmsEnabled = quickParkBundle.getBoolean("ZONE_SMS_ENABLED"),
                    isQuickPark = true
                )
            }
            ControllerInstanceKey.ADD_TIME_CONTROLLER -> {
                // A missing add-time bundle likewise opens nothing and leaves the router without a
                // root.
                intent?.extras?.getBundle("ADD_TIME_BUNDLE_KEY")?.let {
                    mainNavigationEventHandler.openConfirmPayment(
                        router = router,
                        quoteId = it.getLong("QUOTE_ID"),
                        sessionId = it.getLong("SESSION_ID"),
                        openSessionDetail = true,
                        zoneName = it.getString("ZONE_NAME") ?: "",
                        spaceOrLpn = it.getString("SPACE_OR_LPN") ?: "",
                        zoneNumber = it.getString("ZONE_NUMBER") ?: "",
                        isQuickPark = true
                    )
                }
            }
            ControllerInstanceKey.SESSION_DETAIL_CONTROLLER -> {
                // As with ZONE_ID, an absent SESSION_ID reads as 0, so the error branch runs only
                // when the extras are missing.
                val sessionId = intent?.extras?.getLong("SESSION_ID")
                if (sessionId != null) {
                    mainNavigationEventHandler.openActiveSessionDetail(router, sessionId)
                } else {
                    showErrorAndFinish()
                }
            }
            ControllerInstanceKey.ACCOUNT_CONTROLLER -> {
                mainNavigationEventHandler.openAccountSettings(router)
            }
            ControllerInstanceKey.PAYMENT_CONTROLLER -> {
                mainNavigationEventHandler.openPaymentMethods(router, null, removeOthers = true)
            }
            ControllerInstanceKey.VEHICLES_CONTROLLER -> {
                mainNavigationEventHandler.openQuickScreen(router)
            }
            ControllerInstanceKey.SUPPORT_CONTROLLER -> {
                mainNavigationEventHandler.openNewSessionScreen(router)
            }
            ControllerInstanceKey.RESOURCES_CONTROLLER -> {
                mainNavigationEventHandler.openKioskScreen(router)
            }
            ControllerInstanceKey.PARKING_HISTORY_CONTROLLER -> {
                mainNavigationEventHandler.openAboutScreen(router)
            }
            else -> Unit
        }
    }
}
