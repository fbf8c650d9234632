/*
 * Lists the user's vehicles as rows, each titled with its plate and subtitled with its nickname
 * and jurisdiction, and offers a button to add one. Injection happens on the first view creation,
 * before onViewBound reads the repository and navigator. Every bound view starts a fresh
 * observation of getAll, so the rows follow the repository's latest result.
 */
package io.parking.core.ui.screens.vehicle.quick

import android.view.View
import androidx.lifecycle.Observer
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.Status
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.account.ListController
import io.parking.core.ui.navigation.AppNavigator
import javax.inject.Inject

/**
 * The user's vehicles (account VEHICLES): a tap opens the vehicle's edit screen, the button the
 * add screen. The list is loaded again each time the screen shows.
 */
class QuickController : ListController() {

    override val screenName = "account_vehicles"
    override val title = R.string.account_vehicles
    override val emptyText = R.string.no_vehicles

    @Inject
    lateinit var repository: VehicleRepository

    @Inject
    lateinit var navigator: AppNavigator

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        ConductorInjection.inject(this)
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        showButton(R.string.add_vehicle) { navigator.openAddVehicle(router) }
        repository.getAll().observe(this, Observer { resource ->
            when (resource.status) {
                // A successful result with null data becomes an empty row list.
                Status.SUCCESS -> showRows(resource.data.orEmpty().map {
                    // A null nickname is dropped, so the subtitle is "Work · Ontario" with a
                    // nickname and just "Ontario" without one.
                    Row(it.licensePlateNumber, listOfNotNull(it.nickname, it.jurisdiction.name).joinToString(" · "), it)
                })
                Status.ERROR -> showServerError()
                else -> Unit
            }
        })
    }

    override fun onRowClick(row: Row) {
        // Every row is built in onViewBound with its Vehicle as the value, so this cast holds for
        // each row shown.
        navigator.openEditVehicle(router, (row.value as Vehicle).id, this)
    }
}
