// Stand-in for the Mapbox Maps SDK's OnMapReadyCallback: told when a MapView's map can be used.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
  void onMapReady(MapboxMap mapboxMap);
}
