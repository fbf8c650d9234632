/*
 * Shows the account menu as a list and opens a ControllerActivity for the section the user picks.
 * onViewCreated calls setupRecyclerView, which calls setupAdapter to build the adapter from
 * viewModel.linked. While that flag is still null, setupAdapter observes viewModel.settings, and a
 * successful load that reports a linked account appends a link row. Taps arrive through
 * adapter.selections() and go to navigateToSection, which logs an analytics event and maps the
 * section to a ControllerInstanceKey. Injection in onAttach must run before these steps because
 * viewModel is lateinit.
 */
package io.parking.core.ui.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.buffaloroam.R
import dagger.android.support.AndroidSupportInjection
import io.parking.core.ViewIds
import io.parking.core.appconfig.AppSettings
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerInstanceKey
import io.parking.core.ui.base.BaseFragment
import io.parking.core.ui.elevation.ToolbarElevationListener
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.account.AccountAdapter.AccountItemEvent
import io.parking.core.ui.account.AccountAdapter.AccountSection
import javax.inject.Inject

class AccountFragment : BaseFragment() {

    /**
     * Only SUCCESS with non-null data is handled, and every other status is ignored. The observer
     * stores isLinked in the view model, so a later setupAdapter call passes the stored value and
     * skips observing.
     */
    private val dataObserver = Observer<Resource<AppSettings>> { resource ->
        when (resource.status) {
            Status.SUCCESS ->
                resource.data?.let {
                    viewModel.linked = it.isLinked
                    if (viewModel.linked == true) {
                        // The existing list is changed in place by apply and then assigned back,
                        // so the link row always goes at the end.
                        adapter.items = adapter.items
                            .apply {
                                add(adapter.linkRow())
                            }
                        // The whole data set is refreshed because the adapter is not told which
                        // position was inserted.
                        adapter.notifyDataSetChanged()
                    }
                }
            else -> {
            }
        }
    }

    @Inject
    lateinit var viewModel: AccountViewModel
    @Inject
    lateinit var navigator: AppNavigator

    override val screenName: String
        get() = "myaccount"

    private lateinit var adapter: AccountAdapter

    override fun onPause() {
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(view.findViewById(ViewIds.toolbar), true)
        setupRecyclerView(view)
    }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach so that viewModel and navigator are set before
        // onCreate and onViewCreated run.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.view_account, container, false)

    /**
     * Values that are not an AccountItemEvent are ignored. Because the when is used as a value, it
     * must cover every section. Each branch logs its own event before it yields a key; for
     * example, VEHICLES logs "account_vehicles" and opens VEHICLES_CONTROLLER.
     */
    private fun navigateToSection(selection: Any) {
        if (selection is AccountItemEvent) {
            val key = when (selection.section) {
                AccountSection.PAYMENT -> {
                    analytics.logEvent("account_payments")
                    ControllerInstanceKey.PAYMENT_CONTROLLER
                }
                AccountSection.VEHICLES -> {
                    analytics.logEvent("account_vehicles")
                    ControllerInstanceKey.VEHICLES_CONTROLLER
                }
                AccountSection.RESOURCES -> {
                    analytics.logEvent("account_resources")
                    ControllerInstanceKey.RESOURCES_CONTROLLER
                }
                AccountSection.ACCOUNT -> {
                    analytics.logEvent("account_profile")
                    ControllerInstanceKey.ACCOUNT_CONTROLLER
                }
                AccountSection.SUPPORT -> {
                    analytics.logEvent("account_support")
                    ControllerInstanceKey.SUPPORT_CONTROLLER
                }
                AccountSection.PARKING_HISTORY -> {
                    analytics.logEvent("account_parking_history")
                    ControllerInstanceKey.PARKING_HISTORY_CONTROLLER
                }
            }

            // The chosen key goes to ControllerActivity as an intent extra under "CONTROLLER_KEY".
            startActivity(Intent(activity, ControllerActivity::class.java)
                .putExtra("CONTROLLER_KEY", key))
        }
    }

    private fun setupRecyclerView(view: View) {
        setupAdapter()
        val layoutManager = LinearLayoutManager(activity)
        // The safe calls mean that a layout without the recycler skips setup without throwing.
        view.findViewById<RecyclerView>(ViewIds.accountRecycler)?.layoutManager = layoutManager
        view.findViewById<RecyclerView>(ViewIds.accountRecycler)?.adapter = adapter
        // The elevation listener needs the toolbar view, so it is attached only when the layout
        // has one.
        if (view.findViewById<Toolbar>(ViewIds.toolbar) != null) {
            view.findViewById<RecyclerView>(ViewIds.accountRecycler)
                ?.addOnScrollListener(
                    ToolbarElevationListener(toolbar = view.findViewById(ViewIds.toolbar), context = activity as Activity)
                )
        }
    }

    private fun setupAdapter() {
        // linked stays null until a settings load succeeds. After that, the stored value goes
        // straight to the adapter.
        if (viewModel.linked == null) {
            viewModel.settings.reObserve(this, dataObserver)
        }
        // The adapter gets the first locale of the current configuration.
        val locale = ConfigurationCompat.getLocales(resources.configuration).get(0)
        adapter =
            AccountAdapter(locale, activity as Context, viewModel.linked)
        // Each emitted selection is handed to navigateToSection.
        adapter.selections()
            .subscribe { navigateToSection(it) }
    }
}
