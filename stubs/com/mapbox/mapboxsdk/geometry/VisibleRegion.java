// Stand-in for the Mapbox Maps SDK's VisibleRegion: the part of the world a map view shows.
package com.mapbox.mapboxsdk.geometry;

public class VisibleRegion {
  public final LatLngBounds latLngBounds;

  public VisibleRegion(LatLngBounds latLngBounds) {
    this.latLngBounds = latLngBounds;
  }
}
