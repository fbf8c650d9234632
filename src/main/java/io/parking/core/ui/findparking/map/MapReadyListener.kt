package io.parking.core.ui.findparking.map

import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style

/**
 * Does nothing until selectedFilter is set. The filter serves as the style URI.
 */
internal class MapReadyListener(val fragment: FindParkingMapFragment) :
  OnMapReadyCallback {
  override fun onMapReady(mapboxMap: MapboxMap) {
    val selectedFilter = fragment.findParkingViewModel.selectedFilter ?: return
    fragment.markerController = com.mapbox.mapboxsdk.plugins.markerview.MarkerViewManager(fragment.mapView, mapboxMap)
    val mapStyle = Style.Builder().apply {
      fromUri(selectedFilter)
    }
    mapboxMap.setStyle(
        mapStyle,
        StyleReadyListener(
            this,
            mapboxMap
        )
    )
    fragment.setupMapListeners(mapboxMap)
  }
}
