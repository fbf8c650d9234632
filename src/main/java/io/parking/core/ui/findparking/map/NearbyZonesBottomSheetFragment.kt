/*
 * Hosts the nearby zones bottom sheet and keeps its BottomSheetBehavior in two-way sync with the
 * view model. The sheet's own state changes are written to nearbySheetState. Observers registered
 * in onCreate push the view model's state, peek height and hideability back onto the behavior. The
 * behavior is assigned only in onViewCreated, so the observers rely on LiveData delivering values
 * no earlier than STARTED, which comes after the view exists.
 */
package io.parking.core.ui.findparking.map

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.passportparking.mobile.buffaloroam.R
import dagger.android.support.AndroidSupportInjection
import io.parking.core.ViewIds
import io.parking.core.ui.base.BaseFragment
import io.parking.core.ui.findparking.map.NearbyZonesViewModel.ScreenState
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.utils.unit
import javax.inject.Inject

class NearbyZonesBottomSheetFragment : BaseFragment() {

  @Inject lateinit var findParkingViewModel: NearbyZonesViewModel
  @Inject lateinit var mainNavigationEventHandler: AppNavigator
  lateinit var behavior: BottomSheetBehavior<*>

  /**
   * Mirrors sheet changes into the view model, skipping a value it already holds. stateObserver
   * likewise skips states the behavior already has, so neither side echoes a value back.
   */
  private val bottomSheetCallback: BottomSheetCallback = object : BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
      val state: Int? = findParkingViewModel.nearbySheetState.value
      if (state == null || state != newState) {
        findParkingViewModel.nearbySheetState.value = newState
      }
      when (newState) {
        // Settling at half height dismisses any open keyboard, and every other state is ignored.
        BottomSheetBehavior.STATE_HALF_EXPANDED -> hideKeyboard()
        else -> unit
      }
    }

    override fun onSlide(
      bottomSheet: View,
      slideOffset: Float
    ) {
    }
  }

  private val stateObserver: Observer<Int>
  private val hideableObserver: Observer<Boolean>
  private val heightObserver: Observer<Int>

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)
    findParkingViewModel.setScreenState(
        ScreenState.NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED
    )
    val container: RelativeLayout = view.findViewById(ViewIds.nearbyZonesBottomSheetContainer)
    val nearbyZonesBehavior = BottomSheetBehavior.from(container)
    behavior = nearbyZonesBehavior
    nearbyZonesBehavior.isHideable = true
    // Turning off fit-to-contents makes the half-expanded state usable, at the height given by
    // halfExpandedRatio.
    nearbyZonesBehavior.isFitToContents = false
    nearbyZonesBehavior.halfExpandedRatio = NearbyZonesViewModel.halfExpandedRatio()
    // The sheet starts hidden before the callback is attached, so this first hide is never written
    // into the view model.
    nearbyZonesBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    nearbyZonesBehavior.addBottomSheetCallback(bottomSheetCallback)
    var activityFragmentManager: FragmentManager? = null
    val activity: FragmentActivity? = activity
    if (activity != null) {
      activityFragmentManager = activity.supportFragmentManager
    }
    // Show the nearby zones list right away
    activityFragmentManager?.let { fragmentManager: FragmentManager ->
      val container: RelativeLayout =
        view.findViewById(ViewIds.nearbyZonesBottomSheetContent)
      // With no attached activity, no list is shown and the sheet stays hidden. Otherwise the list
      // goes into the content container and the sheet opens to half height, a change the callback
      // then records.
      mainNavigationEventHandler.showNearbyZones(fragmentManager, container)
      nearbyZonesBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
    }
  }

  override fun onAttach(context: Context) {
    // Injection runs before super.onAttach, so the view model exists by the time onCreate
    // registers observers.
    AndroidSupportInjection.inject(this)
    super.onAttach(context)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    findParkingViewModel.nearbySheetState.observe(this, stateObserver)
    findParkingViewModel.nearbySheetPeekHeight.observe(this, heightObserver)
    findParkingViewModel.nearbySheetHideable.observe(this, hideableObserver)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.view_nearby_zones_bottom_sheet, container, false)
  }

  init {
    stateObserver = object : Observer<Int> {
      override fun onChanged(state: Int?) {
        if (state != null) {
          // A null state is ignored, and a state equal to the behavior's current one is not
          // applied again.
          if (state != behavior.state) {
            behavior.state = state
          }
        }
      }
    }
    hideableObserver = object : Observer<Boolean> {
      override fun onChanged(hideable: Boolean?) {
        behavior.isHideable = hideable!!
      }
    }
    heightObserver = object : Observer<Int> {
      override fun onChanged(height: Int?) {
        behavior.peekHeight = height!!
      }
    }
  }
}
