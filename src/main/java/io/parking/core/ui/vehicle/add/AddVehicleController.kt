/*
 * Builds the add-vehicle screen on the edit layout. The chosen jurisdiction lives in
 * AddVehicleViewModel.searchResult, which the issued-in field shows and save requires. The country
 * and state from args preselect a jurisdiction once the jurisdiction list loads, but only while
 * nothing has been chosen. Tapping the field opens the country picker; the picked country goes to
 * selectJurisdiction, and where it may have subdivisions a JurisdictionSearchController is pushed
 * whose result replaces the selection. Save cleans up both inputs, hands them to the view model
 * and closes the screen on success.
 */
package io.parking.core.ui.vehicle.add

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.textfield.TextInputEditText
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.data.Status
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.account.vehicle.jurisdiction.JurisdictionSearchController
import io.parking.core.ui.addDisposable
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.removeWhiteSpace
import io.parking.core.ui.screens.country.picker.CountryPickerController
import io.parking.core.ui.widgets.transition.RouterTransactionUtils
import javax.inject.Inject

/**
 * Adds a vehicle: plate, where it was issued (a country from the country picker, then one of its
 * states or provinces) and a nickname. Shares the edit screen's layout, without delete.
 */
class AddVehicleController(args: Bundle? = null) : BaseController(args), CountryPickerController.Listener {

    companion object {
        /** Starts with the country and state of a zone; null without a country. */
        fun forLocation(countryCode: String?, stateCode: String?): AddVehicleController? =
            countryCode?.takeIf { it.isNotBlank() }?.let {
                // A blank country code counts as none, so ("", "NY") also gives null; the state is
                // stored as given, null included.
                AddVehicleController(Bundle().apply {
                    putString("country", it)
                    putString("state", stateCode)
                })
            }
    }

    override val screenName = "account_add_vehicle"

    @Inject
    lateinit var viewModel: AddVehicleViewModel

    @Inject
    lateinit var navigator: AppNavigator

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        // Runs once, on the first view, so viewModel and navigator are set before onViewBound uses
        // them.
        ConductorInjection.inject(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_edit_vehicle, container, false)

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        setupToolbar(view.findViewById(ViewIds.editVtoolbar), true)
        view.findViewById<Toolbar>(ViewIds.editVtoolbar).setTitle(R.string.add_vehicle)
        // GONE rather than INVISIBLE, so the delete button that adding has no use for takes no
        // space.
        view.findViewById<View>(ViewIds.deleteVehicleButton).visibility = View.GONE

        // The zone's country and state are chosen once the list of countries is known.
        viewModel.jurisdictions.observe(this, Observer { resource ->
            val country = args.getString("country")
            // The null check on searchResult keeps a later reload of the list from overwriting a
            // choice the user already made; without a country in args, nothing is preselected.
            if (resource.status == Status.SUCCESS && country != null && viewModel.searchResult.value == null) {
                viewModel.selectJurisdiction(country, args.getString("state"))
            }
        })
        viewModel.searchResult.observe(this, Observer {
            // A null result clears the field's text.
            view.findViewById<TextView>(ViewIds.editStateProvinceTextView).text = it?.toString()
        })
        viewModel.loading.observe(this, Observer {
            // Only a loading value of true disables save; null and false both enable it.
            view.findViewById<Button>(ViewIds.editSaveVehicleButton).isEnabled = it != true
        })
        viewModel.errorType.observe(this, Observer {
            // The view model flags the server's refusals (400 to 500) as SERVER.
            if (it == AddVehicleViewModel.ErrorSource.SERVER) showNotification(R.string.error_invalid_input)
        })

        view.findViewById<View>(ViewIds.editVehicleStateProvince).setOnClickListener { openCountryPicker() }
        view.findViewById<Button>(ViewIds.editSaveVehicleButton).setOnClickListener { save(view) }
    }

    private fun openCountryPicker() {
        // The picker opens on the country of the current choice, else the one passed in args, else
        // an empty string.
        navigator.openCountryPicker(router, this,
            viewModel.searchResult.value?.code() ?: args.getString("country") ?: "")
    }

    private fun save(view: View) {
        // Without a jurisdiction the vehicle isn't sent; the user is told, and the picker opens
        // instead.
        if (viewModel.searchResult.value == null) {
            showNotification(R.string.select_jurisdiction)
            openCountryPicker()
            return
        }
        analytics.logEvent("account_add_vehicle_save")
        // The plate goes through removeWhiteSpace, while the nickname is only trimmed.
        val plate = view.findViewById<TextInputEditText>(ViewIds.editLicensePlateEditText).text.toString().removeWhiteSpace()
        val nickname = view.findViewById<TextInputEditText>(ViewIds.editNicknameEditText).text.toString().trim()
        // A nickname of only spaces trims to empty and is sent as null. Each tap observes a new
        // request, and this observer acts only on SUCCESS.
        viewModel.addVehicle(nickname.takeIf { it.isNotEmpty() }, plate).observe(this, Observer {
            if (it.status == Status.SUCCESS) {
                showNotification(R.string.vehicle_added)
                removeFromRouter()
            }
        })
    }

    /** The country is kept; where it has states or provinces, one of them is asked for next. */
    override fun onCountrySelected(countryCode: String) {
        viewModel.selectJurisdiction(countryCode, null)
        // Until the countries have loaded here, the state search loads them itself.
        val countries = viewModel.jurisdictions.value?.data
        // This also returns when the list is loaded but has no such code, because find gives null
        // and isNullOrEmpty treats that as empty.
        if (countries != null && countries.find { it.code == countryCode }?.subdivisions.isNullOrEmpty()) return
        JurisdictionSearchController.forCountry(countryCode).also { search ->
            router.pushController(RouterTransactionUtils.applyTransitions(RouterTransaction.with(search), true))
            disposables.addDisposable(search.resultSelected().subscribe { result ->
                viewModel.setSearchResult(result)
                search.removeFromRouter()
            })
        }
    }
}
