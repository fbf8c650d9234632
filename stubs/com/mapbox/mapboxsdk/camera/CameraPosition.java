// Stand-in for the Mapbox Maps SDK's CameraPosition: where the map camera looks (target, zoom,
// tilt, bearing), built with its Builder.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {
  public final LatLng target;
  public final double zoom;
  public final double tilt;
  public final double bearing;

  CameraPosition(LatLng target, double zoom, double tilt, double bearing) {
    this.target = target;
    this.zoom = zoom;
    this.tilt = tilt;
    this.bearing = bearing;
  }

  @Override
  public String toString() {
    return "Target: " + target + ", Zoom:" + zoom + ", Bearing:" + bearing + ", Tilt:" + tilt;
  }

  public static final class Builder {
    private LatLng target = new LatLng(0.0, 0.0);
    private double zoom;
    private double tilt;
    private double bearing;

    public Builder() {
    }

    /** Starts from an existing position, so only the changed values need setting. */
    public Builder(CameraPosition position) {
      target = position.target;
      zoom = position.zoom;
      tilt = position.tilt;
      bearing = position.bearing;
    }

    public Builder target(LatLng target) {
      this.target = target;
      return this;
    }

    public Builder zoom(double zoom) {
      this.zoom = zoom;
      return this;
    }

    public Builder tilt(double tilt) {
      // Not clamped here, unlike the SDK's builder.
      this.tilt = tilt;
      return this;
    }

    public Builder bearing(double bearing) {
      // Stored as given, so 370 stays 370; the SDK's builder wraps bearing into 0 to 360.
      this.bearing = bearing;
      return this;
    }

    public CameraPosition build() {
      return new CameraPosition(target, zoom, tilt, bearing);
    }
  }
}
