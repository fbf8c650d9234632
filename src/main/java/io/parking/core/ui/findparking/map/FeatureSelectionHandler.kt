/*
 * Turns a tapped map feature into view-model updates. A feature carrying an "id" property clears
 * the selection. Any other feature is selected and opens the POI details sheet.
 */
package io.parking.core.ui.findparking.map

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.geojson.Feature
import io.parking.core.ui.findparking.map.NearbyZonesViewModel.ScreenState

class FeatureSelectionHandler constructor(private val findParkingViewModel: NearbyZonesViewModel) {
    fun onFeatureSelected(feature: Feature) {
        if (feature.hasProperty("id")) {
            findParkingViewModel.selectFeature(null)
        } else {
            val poiSheetState: Int? = findParkingViewModel.poiSheetState.value
            // The POI sheet is raised to half height only when it is hidden, so an already open
            // sheet keeps its state.
            if (poiSheetState != null && poiSheetState == BottomSheetBehavior.STATE_HIDDEN) {
                findParkingViewModel.setPoiSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
            }
            findParkingViewModel.selectFeature(feature)
            findParkingViewModel.setFeatureSelected(true)
            findParkingViewModel.setScreenState(ScreenState.SHOW_POI_DETAILS_BOTTOM_SHEET)
        }
    }
}
