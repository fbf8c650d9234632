/*
 * Loads the countries, moves the row for the current ISO code to the top with a check mark, and on
 * a tap hands that country's code to the target controller, then removes itself. The current code
 * travels in the args bundle under "iso". The listener is not held in a field: it is read back
 * from targetController when a row is tapped.
 */
package io.parking.core.ui.screens.country.picker

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.bluelinelabs.conductor.Controller
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.Status
import io.parking.core.data.jurisdiction.Jurisdiction
import io.parking.core.data.jurisdiction.JurisdictionRepository
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.account.ListController
import javax.inject.Inject

/**
 * The countries vehicles can be registered in, the current one ([create]'s ISO code) first; the
 * one tapped goes to the target controller's [Listener] and the picker closes.
 */
class CountryPickerController(args: Bundle) : ListController(args) {

    interface Listener {
        fun onCountrySelected(countryCode: String)
    }

    companion object {
        fun create(currentCountryIso: String, target: Controller) =
            CountryPickerController(Bundle().apply { putString("iso", currentCountryIso) }).apply {
                // Set on the controller, so onRowClick can cast it to Listener later.
                targetController = target
            }
    }

    override val screenName = "account_vehicle_country"
    override val title = R.string.country
    override val searchable = true

    @Inject
    lateinit var repository: JurisdictionRepository

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        ConductorInjection.inject(this)
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        val current = args.getString("iso")
        repository.loadCountries().observe(this, Observer { resource ->
            when (resource.status) {
                // sortedBy with a Boolean key puts false first, so the current country (key false)
                // leads. The sort is stable, so the other countries keep the repository's order.
                // For example, with current "CA" the list [US, CA, MX] becomes [CA, US, MX].
                Status.SUCCESS -> showRows(resource.data.orEmpty()
                    .sortedBy { it.code != current }
                    .map { Row(it.name, if (it.code == current) "✓" else null, it) })
                // Errors show the shared server error. Loading falls to the else branch and
                // changes nothing.
                Status.ERROR -> showServerError()
                else -> Unit
            }
        })
    }

    /**
     * If there is no target, or the target is not a Listener, the tap only closes the picker.
     */
    override fun onRowClick(row: Row) {
        (targetController as? Listener)?.onCountrySelected((row.value as Jurisdiction).code)
        removeFromRouter()
    }
}
