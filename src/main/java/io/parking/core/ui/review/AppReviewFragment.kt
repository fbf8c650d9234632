/*
 * Fragment form of the rate-app prompt. When the view is created, it shows the Helpshift alert
 * with the launcher's market URL and maps the chosen action to ReviewLauncher calls and analytics
 * events. The user id travels in arguments under "KEY_USER_ID" and reaches the launcher in
 * onCreate, after injection in onAttach. After any action, the fragment tagged
 * "APP_REVIEW_DIALOG_FRAGMENT" is removed through the activity's fragment manager.
 */
package io.parking.core.ui.review

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.helpshift.support.AlertToRateAppListener
import com.helpshift.support.Support
import com.passportparking.mobile.buffaloroam.R
import dagger.android.support.AndroidSupportInjection
import io.parking.core.ui.base.BaseFragment
import io.parking.core.ui.navigation.AppNavigator
import javax.inject.Inject

class AppReviewFragment : BaseFragment() {

    companion object {

        /**
         * The id is put into arguments so that onCreate can hand it to reviewLauncher.
         */
        fun newInstance(userId: Long): AppReviewFragment {
            val args = Bundle().also {
                it.putLong("KEY_USER_ID", userId)
            }

            return AppReviewFragment().also {
                it.arguments = args
            }
        }
    }

    override val screenName: String
        get() = "app_review"
    @Inject
    lateinit var reviewLauncher: ReviewLauncher
    @Inject
    lateinit var navigator: AppNavigator

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.view_app_review, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Support.showAlertToRateApp(reviewLauncher.getMarketUrl(), object : AlertToRateAppListener {
            override fun onAction(action: Int) {
                // As in the controller form, actions 0 to 2 log an event and call the launcher,
                // action 3 opens the store without logging, and other values do nothing.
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
                // Dismissal runs after every action value.
                dismissReviewDialog()
            }
        })
    }

    override fun onAttach(context: Context) {
        // Injection precedes super.onAttach so reviewLauncher is set before onCreate calls setUserId.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If arguments is null, setUserId is skipped. A bundle without the key yields getLong's
        // default of 0.
        arguments?.let {
            reviewLauncher.setUserId(it.getLong("KEY_USER_ID"))
        }
    }

    /**
     * The fragment is looked up by tag rather than by this instance. If there is no activity or no
     * fragment carries the tag, nothing happens; otherwise commit schedules the removal.
     */
    private fun dismissReviewDialog() {
        val fm = activity?.supportFragmentManager
        val prev = activity?.supportFragmentManager?.findFragmentByTag("APP_REVIEW_DIALOG_FRAGMENT")
        if (fm != null && prev != null) {
            val ft = fm.beginTransaction()
            ft.remove(prev)
            ft.commit()
        }
    }
}
