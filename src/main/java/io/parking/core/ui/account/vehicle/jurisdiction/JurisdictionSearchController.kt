/*
 * Builds rows of issuing places from the country repository and reports the one tapped. The
 * optional "country" argument limits the list to one country, whose states replace its own row
 * when it has any. Rows are rebuilt on each successful load, and an error shows the server error
 * banner. Taps go to a PublishSubject, so a subscriber sees only taps made after it subscribed.
 */
package io.parking.core.ui.account.vehicle.jurisdiction

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.Status
import io.parking.core.data.jurisdiction.JurisdictionRepository
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.account.ListController
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject

/**
 * Searchable list of the countries and states or provinces plates are issued in (only the states
 * of one country when made [forCountry]); the one tapped is emitted on [resultSelected].
 */
class JurisdictionSearchController(args: Bundle? = null) : ListController(args) {

    companion object {
        fun forCountry(countryCode: String) =
            JurisdictionSearchController(Bundle().apply { putString("country", countryCode) })
    }

    override val screenName = "account_vehicle_jurisdiction"
    override val title = R.string.state_province
    override val searchable = true

    @Inject
    lateinit var repository: JurisdictionRepository

    private val selections = PublishSubject.create<SearchResult>()

    fun resultSelected(): Observable<SearchResult> = selections

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        ConductorInjection.inject(this)
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        // Null when built without forCountry, and then every country is listed.
        val country = args.getString("country")
        repository.loadCountries().observe(this, Observer { resource ->
            when (resource.status) {
                Status.SUCCESS -> showRows(resource.data.orEmpty()
                    .filter { country == null || it.code == country }
                    .flatMap { jurisdiction ->
                        val states = jurisdiction.subdivisions.orEmpty().map {
                            // A subdivision code such as "US-NY" is cut to "NY", and one without a
                            // hyphen is kept whole by substringAfter.
                            Row(it.name, jurisdiction.name,
                                SearchResult(it.name, jurisdiction.code, it.code.substringAfter("-")))
                        }
                        // E.g. with no filter, the US gives its own row and then one row per
                        // state; with forCountry("US") it gives only the state rows; a country
                        // without subdivisions always gives its single row.
                        if (country != null && states.isNotEmpty()) states
                        else listOf(Row(jurisdiction.name, null, SearchResult(jurisdiction.name, jurisdiction.code, null))) + states
                    })
                Status.ERROR -> showServerError()
                else -> Unit
            }
        })
    }

    override fun onRowClick(row: Row) {
        // The cast holds because every row built above carries a SearchResult.
        selections.onNext(row.value as SearchResult)
    }
}
