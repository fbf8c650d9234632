// Stand-in for the Mapbox Maps SDK's CameraUpdate: a camera change to apply to a map.
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdate {
  private final CameraPosition position;

  CameraUpdate(CameraPosition position) {
    this.position = position;
  }

  /** The position the camera ends at. */
  public CameraPosition getCameraPosition() {
    return position;
  }
}
