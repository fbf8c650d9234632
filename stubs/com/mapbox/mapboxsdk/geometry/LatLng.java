// Stand-in for the Mapbox Maps SDK's LatLng (the SDK's renderer cannot run here): a geographic
// position; distances are measured by the served mapbox-sdk-turf.
package com.mapbox.mapboxsdk.geometry;

import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfConstants;
import com.mapbox.turf.TurfMeasurement;

public class LatLng {
  private final double latitude;
  private final double longitude;

  public LatLng(double latitude, double longitude) {
    // No range check: the SDK's LatLng throws IllegalArgumentException for a NaN latitude or one
    // beyond ±90.
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  /** Great-circle distance to the other position, in metres. */
  public double distanceTo(LatLng other) {
    return TurfMeasurement.distance(Point.fromLngLat(longitude, latitude),
        Point.fromLngLat(other.longitude, other.latitude), TurfConstants.UNIT_METERS);
  }

  @Override
  public String toString() {
    return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]";
  }
}
