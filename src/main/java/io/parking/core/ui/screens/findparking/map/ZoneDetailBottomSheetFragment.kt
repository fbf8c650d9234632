/*
 * Expands the sheet when its view is created and binds the view model's selectedZone whenever it
 * changes. Both ways out, the close button and a swipe to hidden, go through close(). close()
 * resets the view model's selection and screen state before removing the fragment, so the map goes
 * back to the nearby zones sheet. The park button captures the bound zone and starts
 * ControllerActivity with a controller key and the zone id as extras.
 */
package io.parking.core.ui.screens.findparking.map

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.passportparking.mobile.buffaloroam.R
import dagger.android.support.AndroidSupportInjection
import io.parking.core.data.zone.Zone
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerInstanceKey
import io.parking.core.ui.base.BaseFragment
import io.parking.core.ui.findparking.map.NearbyZonesViewModel
import io.parking.core.ui.findparking.map.NearbyZonesViewModel.ScreenState
import io.parking.core.ui.login.email.UserPreferences
import javax.inject.Inject

/**
 * The zone detail sheet of the find-parking map (AppNavigator.showZoneDetailSheet): the selected
 * zone's number, name, address and distance. "Park here" opens the create-session screen with the
 * zone; closing or swiping the sheet away clears the selection.
 */
class ZoneDetailBottomSheetFragment : BaseFragment() {
    @Inject lateinit var findParkingViewModel: NearbyZonesViewModel
    @Inject lateinit var preferences: UserPreferences

    override val screenName = "screen_view_zone_detail"

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.view_zone_detail_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        BottomSheetBehavior.from(view.findViewById<View>(R.id.zoneDetailSheet)).apply {
            // Opens fully expanded. A later move to hidden triggers close.
            state = BottomSheetBehavior.STATE_EXPANDED
            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(sheet: View, newState: Int) {
                    // Only STATE_HIDDEN closes. Collapsed, dragging and settling states leave the
                    // sheet and the selection alone.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) close()
                }

                // No action while the sheet slides.
                override fun onSlide(sheet: View, slideOffset: Float) {}
            })
        }
        view.findViewById<View>(R.id.zoneDetailCloseButton).setOnClickListener { close() }
        // Null values are skipped, so the last bound zone stays on screen until a non-null zone
        // arrives.
        findParkingViewModel.selectedZone.observe(viewLifecycleOwner, Observer { zone -> zone?.let { bind(view, it) } })
    }

    private fun bind(view: View, zone: Zone) {
        view.findViewById<TextView>(R.id.zoneDetailNumber).text =
            getString(R.string.location_type_zone_number, preferences.zoneTerm(view.context), zone.number)
        view.findViewById<TextView>(R.id.zoneDetailName).text = zone.name
        view.findViewById<TextView>(R.id.zoneDetailAddress).text = zone.location.address
        // When format is null the text is null, and the distance view shows nothing.
        view.findViewById<TextView>(R.id.zoneDetailDistance).text = findParkingViewModel.format?.format(zone.distance)
        // The listener is replaced on every bind, so it always opens the zone shown at that
        // moment.
        view.findViewById<View>(R.id.zoneDetailParkButton).setOnClickListener {
            startActivity(Intent(activity, ControllerActivity::class.java)
                .putExtra("CONTROLLER_KEY", ControllerInstanceKey.CREATE_SESSION_CONTROLLER)
                .putExtra("ZONE_ID", zone.id))
        }
    }

    private fun close() {
        // selectZone(0) is how close clears the selection.
        findParkingViewModel.selectZone(0)
        // Asks for the nearby zones sheet before this sheet is removed.
        findParkingViewModel.setScreenState(ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
        // fragmentManager is null once the fragment is detached, and then nothing is removed.
        // commit runs the removal later on the main thread, not immediately.
        fragmentManager?.beginTransaction()?.remove(this)?.commit()
    }
}
