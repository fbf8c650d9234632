// Stand-in for the Mapbox markerview plugin's MarkerViewManager: ties marker views to a map view
// and its map. The app only creates it (it adds no marker views).
package com.mapbox.mapboxsdk.plugins.markerview;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class MarkerViewManager {
  private final MapView mapView;
  private final MapboxMap mapboxMap;

  /**
   * The plugin's addMarker, removeMarker and onDestroy do not exist here.
   */
  public MarkerViewManager(MapView mapView, MapboxMap mapboxMap) {
    this.mapView = mapView;
    this.mapboxMap = mapboxMap;
  }
}
