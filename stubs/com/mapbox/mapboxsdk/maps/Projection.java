// Stand-in for the Mapbox Maps SDK's Projection: converts between positions and the map view's
// pixels with a Web-Mercator projection (512-dp world at zoom 0) centred on the camera target.
// Bearing and tilt are kept by the camera but not drawn.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {
  private static final double TILE_SIZE = 512.0;
  private static final double MAX_LATITUDE = 85.05112878;
  private final MapboxMap map;
  private final MapView view;

  Projection(MapboxMap map, MapView view) {
    this.map = map;
    this.view = view;
  }

  public PointF toScreenLocation(LatLng latLng) {
    CameraPosition camera = map.getCameraPosition();
    double world = worldSize();
    return new PointF(
        (float) (worldX(latLng.getLongitude(), world) - worldX(camera.target.getLongitude(), world)
            + view.getWidth() / 2.0),
        (float) (worldY(latLng.getLatitude(), world) - worldY(camera.target.getLatitude(), world)
            + view.getHeight() / 2.0));
  }

  /**
   * The SDK's Projection makes fromScreenLocation public; here it is package-private.
   */
  LatLng fromScreenLocation(PointF point) {
    CameraPosition camera = map.getCameraPosition();
    double world = worldSize();
    double x = worldX(camera.target.getLongitude(), world) + point.x - view.getWidth() / 2.0;
    double y = worldY(camera.target.getLatitude(), world) + point.y - view.getHeight() / 2.0;
    double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
    return new LatLng(latitude, x / world * 360.0 - 180.0);
  }

  public VisibleRegion getVisibleRegion() {
    LatLng northWest = fromScreenLocation(new PointF(0f, 0f));
    LatLng southEast = fromScreenLocation(new PointF(view.getWidth(), view.getHeight()));
    return new VisibleRegion(LatLngBounds.from(northWest.getLatitude(), southEast.getLongitude(),
        southEast.getLatitude(), northWest.getLongitude()));
  }

  /** Metres covered by one pixel at this latitude and the camera's zoom. */
  double metersPerPixel(double latitude) {
    // The SDK offers this publicly as getMetersPerPixelAtLatitude; this stub has only the
    // package-private metersPerPixel.
    return 40075016.686 * Math.cos(Math.toRadians(latitude)) / worldSize();
  }

  /** Width of the whole world in pixels at the camera's zoom. */
  double worldSize() {
    return TILE_SIZE * view.getResources().getDisplayMetrics().density
        * Math.pow(2.0, map.getCameraPosition().zoom);
  }

  static double worldX(double longitude, double world) {
    return (longitude + 180.0) / 360.0 * world;
  }

  static double worldY(double latitude, double world) {
    double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
    return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * world;
  }
}
