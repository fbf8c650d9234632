/*
 * Second step of map setup. When the map is ready, it creates the marker view manager, loads the
 * style from the view model's URL with StyleReadyListener as the callback, and registers the
 * fragment's camera, pinch and tap listeners.
 */
package io.parking.core.ui.findparking.map

import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.markerview.MarkerViewManager

/**
 * Does nothing until styleUrl is set.
 */
internal class MapReadyListener(val fragment: FindParkingMapFragment) :
  OnMapReadyCallback {
  override fun onMapReady(mapboxMap: MapboxMap) {
    val styleUrl = fragment.findParkingViewModel.styleUrl ?: return
    fragment.markerController = MarkerViewManager(fragment.mapView, mapboxMap)
    val mapStyle = Style.Builder().apply {
      fromUri(styleUrl)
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
