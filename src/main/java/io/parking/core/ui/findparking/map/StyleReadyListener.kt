/*
 * Runs when the style is applied. It stores the style on the fragment and restores the camera from
 * the view model's saved position, falling back to previousCameraPosition and then to the current
 * position. It then hands off to MapLoadedListener, which enables location once loading finishes.
 */
package io.parking.core.ui.findparking.map

import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

internal class StyleReadyListener(val mapReady: MapReadyListener, val map: MapboxMap) :
  Style.OnStyleLoaded {
  override fun onStyleLoaded(style: Style) {
    mapReady.fragment.style = style
    val camera = mapReady.fragment.findParkingViewModel.cameraPosition
    if (camera != null) {
      map.cameraPosition = camera
    } else {
      val prev = mapReady.fragment.findParkingViewModel.previousCameraPosition
          ?: map.cameraPosition
      map.cameraPosition = prev
    }
    mapReady.fragment.mapView?.addOnDidFinishLoadingStyleListener(
        MapLoadedListener(
            styleReady = this,
            style = style
        )
    )
  }
}
