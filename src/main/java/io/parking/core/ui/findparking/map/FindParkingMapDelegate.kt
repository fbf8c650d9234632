/*
 * Drives the shared view model in a fixed order for a tapped zone: selection first, then the
 * camera, then the screen state. By the time the screen state changes, the selection and the
 * camera are already set.
 */
package io.parking.core.ui.findparking.map

import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import io.parking.core.ui.findparking.map.NearbyZonesViewModel.ScreenState

/**
 * Zone taps on the map (and in the nearby zones list): a feature with an "id" is a zone pin (see
 * Zone.toGeoJsonItem). It becomes the selected zone, the camera goes to it and the zone detail
 * sheet opens. Other features are POIs, left to FeatureSelectionHandler.
 */
class FindParkingMapDelegate(private val findParkingViewModel: NearbyZonesViewModel) {
    fun selectFeature(feature: Feature) {
        if (!feature.hasProperty("id")) return
        // The id may arrive as a decimal; toLong drops any fraction, so 42.0 becomes 42.
        findParkingViewModel.selectZone(feature.getNumberProperty("id").toLong())
        (feature.geometry() as? Point)?.let {
            findParkingViewModel.cameraTarget.value = LatLng(it.latitude(), it.longitude())
        }
        findParkingViewModel.setScreenState(ScreenState.SHOW_ZONE_DETAILS_BOTTOM_SHEET)
    }
}
