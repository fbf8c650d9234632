/*
 * Shows the Helpshift rate-app alert as a Conductor controller and sends the user's choice to
 * ReviewLauncher. onFirstViewCreated injects dependencies and passes the user id from args to the
 * launcher. onViewBound uses reviewLauncher to show the alert with the market URL, so it relies on
 * injection having already run. Once any action arrives, the controller removes itself from the
 * router.
 */
package io.parking.core.ui.review

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.helpshift.support.AlertToRateAppListener
import com.helpshift.support.Support
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.navigation.AppNavigator
import javax.inject.Inject

class AppReviewDialog(bundle: Bundle) : BaseController(bundle) {

    companion object {

        /**
         * The user id is stored under "userid", which onFirstViewCreated reads back.
         */
        fun newInstance(userId: Long): AppReviewDialog {
            val bundle = Bundle().also { it.putLong("userid", userId) }

            return AppReviewDialog(bundle)
        }

        fun create(userId: Long) = newInstance(userId)
    }

    override val screenName: String
        get() = "app_review"

    @Inject
    lateinit var reviewLauncher: ReviewLauncher
    @Inject
    lateinit var navigator: AppNavigator

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_app_review, container, false)
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        Support.showAlertToRateApp(reviewLauncher.getMarketUrl(), object : AlertToRateAppListener {
            override fun onAction(action: Int) {
                // Actions 0 to 2 each log an event and call a launcher method, action 3 opens the
                // store without logging, and any other value does nothing.
                when (action) {
                    0 -> {
                        analytics.logEvent("create_session_review_yes")
                        reviewLauncher.onReviewDone()
                    }
                    1 -> {
                        analytics.logEvent("create_session_review_feedback")
                        reviewLauncher.reopenStore()
                    }
                    2 -> {
                        analytics.logEvent("create_session_review_no")
                        reviewLauncher.openStore()
                    }
                    3 ->

                        reviewLauncher.openStore()

                    else -> {
                    }
                }
                // Removal runs after every action value, including unmatched ones.
                removeFromRouter()
            }
        })
    }
    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        ConductorInjection.inject(this)

        // If args has no "userid", setUserId is never called.
        if (args.containsKey("userid")) {
            reviewLauncher.setUserId(args.getLong("userid"))
        }
    }
}
