/*
 * Forces a fresh settings load and keeps the in-app links that have both a title and a URL. Each
 * kept link becomes a row with the InAppLink as its value. A tap logs an event and hands the URL
 * to an ACTION_VIEW intent. If no app can handle it, a generic error is shown.
 */
package io.parking.core.ui.screens.kiosk

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.lifecycle.Observer
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.appconfig.AppSettingsRepository
import io.parking.core.data.InAppLink
import io.parking.core.data.Status
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.account.ListController
import javax.inject.Inject

/**
 * Resources (account RESOURCES): the in-app links of the remote settings; a tap opens the link's
 * page.
 */
class KioskController : ListController() {

    override val screenName = "account_resources"
    override val title = R.string.account_resources
    override val emptyText = R.string.no_resources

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
                // Links missing a title or URL are dropped before mapping, which is why title!!
                // and the later url use hold. For example, a link with a blank title never becomes
                // a row.
                Status.SUCCESS -> showRows(resource.data?.inAppLinks.orEmpty()
                    .filter { !it.title.isNullOrBlank() && !it.url.isNullOrBlank() }
                    .map { Row(it.title!!, null, it) })
                // Errors show the server error. Loading falls to the else branch and changes
                // nothing.
                Status.ERROR -> showServerError()
                else -> Unit
            }
        })
    }

    override fun onRowClick(row: Row) {
        val link = row.value as InAppLink
        analytics.logEvent("account_resources_link")
        try {
            // Uri.parse does not validate the URL. A URL that no installed app accepts shows up as
            // ActivityNotFoundException.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url)))
        } catch (noBrowser: ActivityNotFoundException) {
            // No app handles the link, so the generic error is shown instead of a crash.
            showGenericError()
        }
    }
}
