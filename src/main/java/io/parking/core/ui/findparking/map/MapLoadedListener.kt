/*
 * Once the map view reports that its style has finished loading, turns on the fragment's location
 * component for the map and style that StyleReadyListener captured.
 */
package io.parking.core.ui.findparking.map

import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.Style

internal class MapLoadedListener(
  private val styleReady: StyleReadyListener,
  private val style: Style
) : MapView.OnDidFinishLoadingStyleListener {
  override fun onDidFinishLoadingStyle() {
    styleReady.mapReady.fragment.enableLocationComponent(
        styleReady.map, style
    )
  }
}
