// Stand-in for the Mapbox Maps SDK's LocationComponent: once activated and enabled it reads the
// device's last location through the served mapbox-android-core LocationEngine, shows it on the
// map and, in tracking camera mode, moves the camera there.
package com.mapbox.mapboxsdk.location;

import android.location.Location;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class LocationComponent {
  private final MapboxMap map;
  private LocationComponentActivationOptions activation;
  private boolean enabled;
  private int cameraMode = CameraMode.NONE;
  private int renderMode = RenderMode.NORMAL;
  private Location lastLocation;

  public LocationComponent(MapboxMap map) {
    this.map = map;
  }

  public void activateLocationComponent(LocationComponentActivationOptions options) {
    activation = options;
  }

  /** Enabling reads the last known location; it needs the location permission. */
  public void setLocationComponentEnabled(boolean enabled) {
    // Throws IllegalStateException before activation; the SDK throws its
    // LocationComponentNotInitializedException.
    requireActivated();
    this.enabled = enabled;
    if (enabled) {
      // One last-location read only; the SDK goes on requesting location updates while enabled, so
      // here the dot never moves.
      LocationEngineProvider.getBestLocationEngine(activation.context())
          .getLastLocation(new LocationEngineCallback<LocationEngineResult>() {
            @Override
            public void onSuccess(LocationEngineResult result) {
              if (result.getLastLocation() != null) {
                lastLocation = result.getLastLocation();
                follow();
              }
            }

            @Override
            public void onFailure(Exception exception) {
            }
          });
    }
  }

  public boolean isLocationComponentEnabled() {
    return enabled;
  }

  public void setCameraMode(int cameraMode) {
    requireActivated();
    this.cameraMode = cameraMode;
    follow();
  }

  public int getCameraMode() {
    return cameraMode;
  }

  public void setRenderMode(int renderMode) {
    requireActivated();
    this.renderMode = renderMode;
  }

  public int getRenderMode() {
    return renderMode;
  }

  public Location getLastKnownLocation() {
    return lastLocation;
  }

  public LocationComponentOptions getLocationComponentOptions() {
    return activation == null ? null : activation.locationComponentOptions();
  }

  private void follow() {
    if (enabled && cameraMode == CameraMode.TRACKING && lastLocation != null) {
      map.setCameraPosition(new CameraPosition.Builder(map.getCameraPosition())
          .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
          .build());
    }
  }

  private void requireActivated() {
    if (activation == null) {
      throw new IllegalStateException("The location component must be activated first");
    }
  }
}
