/*
 * Shows one stored vehicle for editing, so the user can change its plate, nickname and state or
 * province, save the changes, or delete it. Everything is wired in onViewBound around the vehicle
 * LiveData. Each emission fills the fields, rebinds the save button to the latest data, reapplies
 * text kept in savedState, and forwards any jurisdiction chosen in the pushed search screen to the
 * view model. The state label follows viewModel.searchResult through StateProvinceObserver. A
 * successful save or delete shows a banner and removes this controller from the router.
 */
package io.parking.core.ui.vehicle.edit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TextView.BufferType.EDITABLE
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.data.Status
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.addDisposable
import io.parking.core.ui.removeWhiteSpace
import io.parking.core.ui.throttledClicks
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.account.vehicle.jurisdiction.JurisdictionSearchController
import io.parking.core.ui.account.vehicle.jurisdiction.SearchResult
import io.parking.core.ui.widgets.transition.RouterTransactionUtils
import io.parking.core.ui.widgets.notification.MessageBanner
import io.parking.core.utils.keyboard.KeyboardUtils
import java.net.HttpURLConnection
import javax.inject.Inject

class EditVehicleController : BaseController {
    companion object {
        /**
         * Stores the id in args under "id", which onViewBound and the delete action read back, and
         * sets target as the target controller.
         */
        fun create(vehicleId: Long, target: Controller): EditVehicleController {
            val bundle = Bundle().apply {
                putLong("id", vehicleId)
            }
            return EditVehicleController(bundle).apply {
                targetController = target
            }
        }
    }

    override val screenName = "account_edit_vehicle"

    private val licPlateKey = "licPlate"
    private val nicknameKey = "nickname"

    /**
     * Set in onRestoreViewState and applied after the vehicle loads, so restored typing replaces
     * the stored values.
     */
    private var savedState: Bundle? = null
    /**
     * Injected in onFirstViewCreated; it must be set before onViewBound uses it.
     */
    @Inject
    lateinit var viewModel: EditVehicleViewModel
    private lateinit var searchResult: SearchResult
    /**
     * Jurisdiction picked in the search screen; it reaches the view model on the next vehicle
     * emission.
     */
    private var selectedResult: SearchResult? = null

    constructor() : super()
    constructor(args: Bundle) : super(args)

    private class StateProvinceObserver internal constructor(private val view: View) : Observer<SearchResult?> {
        // Looks the label up on each change, so a missing view is skipped instead of failing.
        override fun onChanged(result: SearchResult?) {
            view.findViewById<TextView?>(ViewIds.editStateProvinceTextView)?.setText(result?.toString())
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.view_edit_vehicle, container, false)

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        // Pan mode keeps the focused field visible by shifting the window instead of resizing the
        // layout.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        val toolbar: Toolbar = view.findViewById(ViewIds.editVtoolbar)
        setupToolbar(toolbar)
        toolbar.setNavigationOnClickListener {
            removeFromRouter()
        }

        val vehicleId = args.getLong("id")
        viewModel.getVehicle(vehicleId).observe(this, Observer { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    resource.data?.let { populateFields(it) }
                }
                Status.ERROR -> {
                    val errorCode = resource.error?.code
                    when (errorCode) {
                        // A 404 means the vehicle no longer exists on the server, so the screen
                        // reports that and closes.
                        HttpURLConnection.HTTP_NOT_FOUND -> { //out of sync with the server.
                            showNotification(R.string.error_vehicle_deleted)
                            removeFromRouter()
                        }
                        else -> {
                            // Other errors still show any vehicle data the resource carries; the
                            // screen gives up only when there is no data at all.
                            val vehicle = resource.data
                            if (vehicle != null) {
                                populateFields(vehicle)
                            } else {
                                showServerError()
                                removeFromRouter()
                            }
                        }
                    }
                }
                else -> Unit
            }

            // Bound inside the observer, so this runs on every emission, including loading ones.
            view.findViewById<LinearLayout>(ViewIds.editVehicleStateProvince).throttledClicks()
                    .subscribe {
                openJurisdictionSearch()
            }

            // Passes the current data, which can be null, in which case save does nothing until a
            // vehicle is present.
            bindSaveButton(view, resource.data)

            // Runs after populateFields above, so text saved before recreation replaces the server
            // values.
            savedState?.let {
                it.getString(licPlateKey)?.let { licPlateText ->
                    view.findViewById<TextInputEditText>(ViewIds.editLicensePlateEditText)?.setText(licPlateText, EDITABLE)
                }
                it.getString(nicknameKey)?.let { nickNameText ->
                    view.findViewById<TextInputEditText>(ViewIds.editNicknameEditText)?.setText(nickNameText, EDITABLE)
                }
            }

            // A jurisdiction chosen in the search screen is pushed into the view model, whose
            // searchResult observer then updates the label, and focus moves to the nickname field.
            selectedResult?.let {
                viewModel.selectSearchResult(it)

                KeyboardUtils.showKeyboard(activity as Context, view.findViewById<TextInputLayout>(ViewIds.editVehicleNicknameInput))
                view.findViewById<TextInputLayout>(ViewIds.editVehicleNicknameInput)?.requestFocus()
            }
        })

        viewModel.searchResult.observe(this, StateProvinceObserver(view))

        view.findViewById<Button>(ViewIds.deleteVehicleButton).setOnClickListener {
            analytics.logEvent("account_edit_vehicle_delete")

            // Reads the id from args again at click time. The success banner needs the activity
            // for its string, but the screen closes even without one.
            viewModel.deleteVehicle(args.getLong("id")).observe(this, Observer { r ->
                r.let {
                    when (it?.status) {
                        Status.SUCCESS -> {
                            activity?.let { a ->
                                val successMsg = a.resources.getString(R.string.vehicle_deleted)
                                showNotifications(MessageBanner.createBanner(successMsg))
                            }
                            removeFromRouter()
                        }
                        Status.ERROR -> {
                            showNotification(R.string.vehicle_deleting_failed)
                        }
                        else -> Unit
                    }
                }

            })
        }
    }

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        // Injection runs once, on the first view, so viewModel is ready for onViewBound.
        ConductorInjection.inject(this)
    }

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        // Only stores the bundle; the field text is reapplied once the vehicle LiveData emits.
        savedState = savedViewState
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)

        //Save field data
        val licenseField = view.findViewById<TextInputEditText>(ViewIds.editLicensePlateEditText)
        // Saved as raw text with whitespace included; the save path strips it later.
        outState.putString(licPlateKey, licenseField?.text?.toString())

        val nicknameField = view.findViewById<TextInputEditText>(ViewIds.editNicknameEditText)
        outState.putString(nicknameKey, nicknameField?.text?.toString())
    }

    private fun bindSaveButton(view: View, vehicle: Vehicle?) {
        view.findViewById<Button>(ViewIds.editSaveVehicleButton).setOnClickListener {
            val vLicenseField = view.findViewById<TextInputEditText>(ViewIds.editLicensePlateEditText)
            val vLicenseText = vLicenseField.text.toString().removeWhiteSpace()
            val vNicknameField = view.findViewById<TextInputEditText>(ViewIds.editNicknameEditText)
            val vNicknameText = vNicknameField.text.toString()

            // Nothing is sent when no field differs from the loaded vehicle or when no vehicle was
            // loaded.
            if (hasChanges(vehicle, view) && vehicle != null) {
                analytics.logEvent("account_edit_vehicle_save")

                viewModel.updateVehicle(vehicle.id, vLicenseText, vNicknameText).observe(this, Observer { r ->
                    r.let {
                        when (it?.status) {
                            Status.SUCCESS -> {
                                activity?.let { a ->
                                    val successMsg = a.resources.getString(R.string.vehicle_edited)
                                    showNotifications(MessageBanner.createBanner(successMsg))
                                }
                                removeFromRouter()
                            }
                            Status.ERROR -> {
                                showNotification(R.string.vehicle_update_failed)
                            }
                            else -> Unit
                        }
                    }
                })
            }
        }
    }

    private fun populateFields(vehicle: Vehicle) {
        val jurisdiction = vehicle.jurisdiction
        // With a subdivision like "US-NY" the state code is "NY", and a value with no dash gives
        // an empty code. Without a subdivision only the country is used.
        searchResult = if (jurisdiction.subdivision == null) {
            SearchResult(jurisdiction.name, jurisdiction.countryCode, null)
        } else {
            val stateCode = jurisdiction.subdivision?.split("-")?.elementAtOrElse(1) { "" }
            SearchResult(jurisdiction.name, jurisdiction.countryCode, stateCode)
        }

        view?.findViewById<TextInputEditText>(ViewIds.editLicensePlateEditText)
                        ?.setText(vehicle.licensePlateNumber, EDITABLE)
        // The label shows the SearchResult's toString, the same text StateProvinceObserver writes.
        view?.findViewById<TextView>(ViewIds.editStateProvinceTextView)?.text = this.searchResult.toString()
        view?.findViewById<TextInputEditText>(ViewIds.editNicknameEditText)?.setText(vehicle.nickname, EDITABLE)
    }

    private fun openJurisdictionSearch() {
        JurisdictionSearchController().also { searchController ->
            val transaction = RouterTransaction.with(searchController)
            RouterTransactionUtils.applyTransitions(transaction, true)
            // The subscription is added to disposables. On each chosen result the pick is stored,
            // pan input mode is set again and the search controller is removed from the router.
            router.pushController(transaction)
            disposables.addDisposable(searchController.resultSelected()
                    .subscribe { result ->
                        selectedResult = result
                        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                        searchController.removeFromRouter()
                    })
        }
    }

    private fun hasChanges(vehicle: Vehicle?, view: View): Boolean {
        // Compares the loaded plate, jurisdiction text and nickname with the whitespace-stripped
        // plate field, the state label and the nickname field; any single difference counts as a
        // change.
        val licPlateNumber = vehicle?.licensePlateNumber
        val srString = vehicle?.jurisdiction.toString()
        val nickname = vehicle?.nickname

        val licPlateNumberB = view.findViewById<TextInputEditText>(
                ViewIds.editLicensePlateEditText).text.toString().removeWhiteSpace()
        val srStringB = view.findViewById<TextView>(ViewIds.editStateProvinceTextView).text
        val nicknameB = view.findViewById<TextInputEditText>(ViewIds.editNicknameEditText).text.toString()

        return (licPlateNumber != licPlateNumberB || srString != srStringB || nickname != nicknameB)
    }
}
