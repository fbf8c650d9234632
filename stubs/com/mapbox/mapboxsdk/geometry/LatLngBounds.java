// Stand-in for the Mapbox Maps SDK's LatLngBounds: the box a map view shows.
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {
  private final double latNorth;
  private final double lonEast;
  private final double latSouth;
  private final double lonWest;

  private LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
    this.latNorth = latNorth;
    this.lonEast = lonEast;
    this.latSouth = latSouth;
    this.lonWest = lonWest;
  }

  public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
    // No check here, unlike the SDK, which throws IllegalArgumentException when latNorth is below
    // latSouth.
    return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
  }

  public LatLng getNorthEast() {
    return new LatLng(latNorth, lonEast);
  }

  public LatLng getSouthWest() {
    return new LatLng(latSouth, lonWest);
  }

  public double getLatNorth() {
    return latNorth;
  }

  public double getLatSouth() {
    return latSouth;
  }
}
