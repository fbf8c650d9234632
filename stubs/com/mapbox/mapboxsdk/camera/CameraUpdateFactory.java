// Stand-in for the Mapbox Maps SDK's CameraUpdateFactory: builds camera updates.
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdateFactory {
  private CameraUpdateFactory() {
  }

  public static CameraUpdate newCameraPosition(CameraPosition position) {
    return new CameraUpdate(position);
  }
}
