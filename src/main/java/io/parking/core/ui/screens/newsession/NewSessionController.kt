/*
 * Forces a fresh settings load and shows a single contact-us row only when
 * helpshiftContactUsEnabled is true. Otherwise it shows an empty list, for which emptyText is
 * support_unavailable. A tap logs an event and opens a Helpshift conversation in the hosting
 * activity.
 */
package io.parking.core.ui.screens.newsession

import android.view.View
import androidx.lifecycle.Observer
import com.helpshift.support.Support
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.appconfig.AppSettingsRepository
import io.parking.core.data.Status
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.account.ListController
import javax.inject.Inject

/**
 * Support (account SUPPORT): contact us, a Helpshift conversation, when the remote settings enable
 * it.
 */
class NewSessionController : ListController() {

    override val screenName = "account_support"
    override val title = R.string.account_support
    override val emptyText = R.string.support_unavailable

    @Inject
    lateinit var settingsRepository: AppSettingsRepository

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        ConductorInjection.inject(this)
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        settingsRepository.loadSettings(true).observe(this, Observer { resource ->
            when (resource.status) {
                // The flag is compared with true, so null data or a null flag counts as disabled.
                // Errors show the server error, and loading changes nothing.
                Status.SUCCESS -> showRows(
                    if (resource.data?.helpshiftContactUsEnabled == true) listOf(Row(getStringSafe(R.string.contact_us)))
                    else listOf())
                Status.ERROR -> showServerError()
                else -> Unit
            }
        })
    }

    override fun onRowClick(row: Row) {
        analytics.logEvent("account_support_contact")
        // activity is null when the controller is detached, and then the tap only logs the event.
        activity?.let { Support.showConversation(it) }
    }
}
