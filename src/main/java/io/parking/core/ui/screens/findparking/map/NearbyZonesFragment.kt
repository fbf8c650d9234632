/*
 * Injects the shared view model and builds a list adapter that shows distances. It wires two
 * paths. Zone lists from the view model's nearbyZones go into the adapter sorted by distance. Row
 * taps from the adapter's stream go back to the view model through FindParkingMapDelegate as a
 * GeoJSON Feature. A new adapter, delegate and subscription are made for each view.
 */
package io.parking.core.ui.screens.findparking.map

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.geojson.Feature
import com.passportparking.mobile.buffaloroam.R
import dagger.android.support.AndroidSupportInjection
import io.parking.core.data.toGeoJsonItem
import io.parking.core.ui.base.BaseFragment
import io.parking.core.ui.findparking.map.FindParkingMapDelegate
import io.parking.core.ui.findparking.map.NearbyZonesViewModel
import io.parking.core.ui.findparking.map.ZoneListAdapter
import io.parking.core.ui.login.email.UserPreferences
import javax.inject.Inject

/**
 * The nearby zones list in the nearby zones sheet (AppNavigator.showNearbyZones): the zones the
 * map shows, nearest first. Tapping a row selects the zone as tapping its pin does.
 */
class NearbyZonesFragment : BaseFragment() {
    @Inject lateinit var findParkingViewModel: NearbyZonesViewModel
    @Inject lateinit var preferences: UserPreferences

    override fun onAttach(context: Context) {
        // Injects before super.onAttach, as dagger.android recommends for fragments, so the fields
        // are set before any base-class code uses them.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.view_nearby_zones_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The zone term comes from user preferences and is read once per view.
        val adapter = ZoneListAdapter(preferences.zoneTerm(view.context)).apply { distanceVisible = true }
        view.findViewById<RecyclerView>(R.id.nearbyZonesList).let {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = adapter
        }
        val delegate = FindParkingMapDelegate(findParkingViewModel)
        // The subscription is kept in disposables so it can be disposed with the fragment's
        // others.
        disposables.add(adapter.stream.subscribe {
            // The delegate takes a Feature, so the tapped zone is written out as a GeoJSON string
            // and parsed back.
            delegate.selectFeature(Feature.fromJson(it.toGeoJsonItem(false, 0)))
        })
        // Observing with viewLifecycleOwner ends the observer with the view, so a recreated view
        // does not add a second one. Resources without data are skipped.
        findParkingViewModel.nearbyZones.observe(viewLifecycleOwner, Observer { resource ->
            resource?.data?.let { adapter.setZonesSortedByDistance(it) }
        })
    }
}
