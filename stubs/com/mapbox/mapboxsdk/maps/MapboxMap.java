// Stand-in for the Mapbox Maps SDK's MapboxMap (the SDK's native renderer cannot run here): keeps
// the camera, the style and the location component, places the style's symbols in the view (with
// clustering and symbol collision) and answers rendered-feature queries from them, and tells its
// listeners about clicks, pinches and the camera coming to rest.
package com.mapbox.mapboxsdk.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import com.google.gson.JsonObject;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MapboxMap {
  /** Half the size of a drawn symbol; symbols closer than twice this collide. */
  static final float SYMBOL_RADIUS_DP = 12f;
  /** How far from a symbol's centre a tap still hits it. */
  private static final float TOUCH_RADIUS_DP = 24f;

  private final MapView view;
  private final Projection projection;
  private final LocationComponent locationComponent;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<Style.OnStyleLoaded> styleCallbacks = new ArrayList<>();
  private final List<OnCameraIdleListener> cameraIdleListeners = new ArrayList<>();
  private final List<OnScaleListener> scaleListeners = new ArrayList<>();
  private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
  private CameraPosition camera = new CameraPosition.Builder().build();
  private ValueAnimator cameraAnimator;
  private Style style;
  private Style loadingStyle;

  MapboxMap(MapView view) {
    this.view = view;
    this.projection = new Projection(this, view);
    this.locationComponent = new LocationComponent(this);
  }

  /** Loads the style after the current message; until then getStyle() is null. */
  public void setStyle(Style.Builder builder, Style.OnStyleLoaded onStyleLoaded) {
    final Style loading = new Style(builder.uri);
    style = null;
    loadingStyle = loading;
    if (onStyleLoaded != null) {
      styleCallbacks.add(onStyleLoaded);
    }
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (loadingStyle != loading || view.isDestroyed()) {
          return;
        }
        style = loading;
        List<Style.OnStyleLoaded> callbacks = new ArrayList<>(styleCallbacks);
        styleCallbacks.clear();
        for (Style.OnStyleLoaded callback : callbacks) {
          callback.onStyleLoaded(loading);
        }
        view.onStyleFinishedLoading();
      }
    });
  }

  /** The style once it has loaded, else null. */
  public Style getStyle() {
    return style;
  }

  /** Runs the callback now when the style has loaded, else once it has. */
  public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
    if (style != null) {
      onStyleLoaded.onStyleLoaded(style);
    } else {
      styleCallbacks.add(onStyleLoaded);
    }
  }

  public CameraPosition getCameraPosition() {
    return camera;
  }

  /** Moves the camera at once; the camera is then idle. */
  public void setCameraPosition(CameraPosition position) {
    stopCameraAnimation();
    moveCamera(position);
    notifyCameraIdle();
  }

  /** Moves the camera to the update's position over the duration; idle when it arrives. */
  public void animateCamera(CameraUpdate update, int durationMs) {
    stopCameraAnimation();
    final CameraPosition from = camera;
    final CameraPosition to = update.getCameraPosition();
    final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    // A duration of zero is accepted and the camera lands at once; the SDK's animateCamera throws
    // IllegalArgumentException for a duration of zero or less.
    animator.setDuration(durationMs);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float f = animation.getAnimatedFraction();
        // Bearing is mixed linearly, so 350 to 10 passes 180 halfway and turns back through 340
        // degrees; the SDK turns the short way.
        moveCamera(new CameraPosition.Builder()
            .target(new LatLng(mix(from.target.getLatitude(), to.target.getLatitude(), f),
                mix(from.target.getLongitude(), to.target.getLongitude(), f)))
            .zoom(mix(from.zoom, to.zoom, f))
            .tilt(mix(from.tilt, to.tilt, f))
            .bearing(mix(from.bearing, to.bearing, f))
            .build());
      }
    });
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        if (cameraAnimator == animator) {
          cameraAnimator = null;
          moveCamera(to);
          notifyCameraIdle();
        }
      }
    });
    cameraAnimator = animator;
    animator.start();
  }

  public Projection getProjection() {
    return projection;
  }

  /** Height of the map view in pixels. */
  public float getHeight() {
    return view.getHeight();
  }

  public LocationComponent getLocationComponent() {
    return locationComponent;
  }

  /**
   * The features drawn within reach of the point, topmost first, from the named layers (all
   * layers when none is named).
   */
  public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
    List<String> wanted = Arrays.asList(layerIds);
    // A hit is any placed symbol whose centre lies within the fixed touch radius; the SDK returns
    // only features whose drawn icon or text covers the point.
    float reach = TOUCH_RADIUS_DP * density();
    List<Feature> features = new ArrayList<>();
    for (Symbol symbol : placeSymbols()) {
      if ((wanted.isEmpty() || wanted.contains(symbol.layer.getId()))
          && Math.hypot(symbol.point.x - point.x, symbol.point.y - point.y) <= reach) {
        features.add(symbol.feature);
      }
    }
    return features;
  }

  public void addOnCameraIdleListener(OnCameraIdleListener listener) {
    cameraIdleListeners.add(listener);
  }

  public void addOnScaleListener(OnScaleListener listener) {
    scaleListeners.add(listener);
  }

  public void addOnMapClickListener(OnMapClickListener listener) {
    mapClickListeners.add(listener);
  }

  /** A tap on the view: click listeners in turn until one consumes it. */
  void onTap(PointF point) {
    LatLng latLng = projection.fromScreenLocation(point);
    for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
      if (listener.onMapClick(latLng)) {
        return;
      }
    }
  }

  /** A drag on the view moves the camera target with the finger. */
  void panBy(float distanceX, float distanceY) {
    stopCameraAnimation();
    PointF centre = new PointF(view.getWidth() / 2f + distanceX, view.getHeight() / 2f + distanceY);
    moveCamera(new CameraPosition.Builder(camera).target(projection.fromScreenLocation(centre)).build());
  }

  void onScaleBegin(StandardScaleGestureDetector detector) {
    stopCameraAnimation();
    for (OnScaleListener listener : new ArrayList<>(scaleListeners)) {
      listener.onScaleBegin(detector);
    }
  }

  /** A pinch zooms by the change in finger span: twice the span is one zoom level more. */
  void onScale(StandardScaleGestureDetector detector) {
    double zoom = camera.zoom + Math.log(detector.getScaleFactor()) / Math.log(2.0);
    // Only pinch zoom is held to 0 to 22, while setCameraPosition and animateCamera take any zoom;
    // the SDK clamps every camera to its min and max zoom, 0 to 25.5 by default.
    moveCamera(new CameraPosition.Builder(camera).zoom(Math.max(0.0, Math.min(22.0, zoom))).build());
    for (OnScaleListener listener : new ArrayList<>(scaleListeners)) {
      listener.onScale(detector);
    }
  }

  void onScaleEnd(StandardScaleGestureDetector detector) {
    for (OnScaleListener listener : new ArrayList<>(scaleListeners)) {
      listener.onScaleEnd(detector);
    }
    notifyCameraIdle();
  }

  void notifyCameraIdle() {
    for (OnCameraIdleListener listener : new ArrayList<>(cameraIdleListeners)) {
      listener.onCameraIdle();
    }
  }

  void stopCameraAnimation() {
    ValueAnimator animator = cameraAnimator;
    cameraAnimator = null;
    if (animator != null) {
      animator.cancel();
    }
  }

  private void moveCamera(CameraPosition position) {
    camera = position;
    view.invalidate();
  }

  private static double mix(double from, double to, float fraction) {
    return from + (to - from) * fraction;
  }

  private float density() {
    return view.getResources().getDisplayMetrics().density;
  }

  /**
   * The symbols the view shows at the current camera, topmost layer first. A layer's features pass
   * its filter and lie in the view; a symbol that would overlap one already placed is left out
   * unless its layer allows overlap, and a layer that ignores placement blocks nothing.
   */
  List<Symbol> placeSymbols() {
    List<Symbol> placed = new ArrayList<>();
    if (style == null) {
      return placed;
    }
    List<PointF> blockers = new ArrayList<>();
    // Collision compares centre distances against one fixed spacing; the SDK tests each symbol's
    // real icon and text boxes.
    float spacing = 2 * SYMBOL_RADIUS_DP * density();
    List<Layer> layers = style.getLayers();
    for (int i = layers.size() - 1; i >= 0; i--) {
      if (!(layers.get(i) instanceof SymbolLayer)) {
        continue;
      }
      SymbolLayer layer = (SymbolLayer) layers.get(i);
      Source source = style.getSource(layer.getSourceId());
      if (!(source instanceof GeoJsonSource)) {
        continue;
      }
      for (Feature feature : renderedFeatures((GeoJsonSource) source)) {
        // Only point features are drawn here; the SDK also draws symbols for line and polygon
        // features.
        if (!(feature.geometry() instanceof Point) || !layer.accepts(feature)) {
          continue;
        }
        Point point = (Point) feature.geometry();
        PointF screen = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
        if (screen.x < 0 || screen.y < 0 || screen.x > view.getWidth() || screen.y > view.getHeight()) {
          continue;
        }
        String kind = layer.getPropertyValue("icon-image", feature) != null ? "icon" : "text";
        if (!Boolean.TRUE.equals(layer.getPropertyValue(kind + "-allow-overlap", feature))
            && collides(screen, blockers, spacing)) {
          continue;
        }
        placed.add(new Symbol(layer, feature, screen));
        if (!Boolean.TRUE.equals(layer.getPropertyValue(kind + "-ignore-placement", feature))) {
          blockers.add(screen);
        }
      }
    }
    return placed;
  }

  private static boolean collides(PointF point, List<PointF> others, float spacing) {
    for (PointF other : others) {
      if (Math.hypot(other.x - point.x, other.y - point.y) < spacing) {
        return true;
      }
    }
    return false;
  }

  /**
   * The source's features as drawn at the current zoom. A clustering source at or below its
   * cluster max zoom merges points within the cluster radius into one point at their centre, with
   * the properties cluster, cluster_id, point_count and point_count_abbreviated.
   */
  private List<Feature> renderedFeatures(GeoJsonSource source) {
    List<Feature> features = source.querySourceFeatures(null);
    GeoJsonOptions options = source.getOptions();
    if (!options.isCluster() || Math.floor(camera.zoom) > options.getClusterMaxZoom()) {
      return features;
    }
    double world = projection.worldSize();
    double radius = options.getClusterRadius() * density();
    List<Feature> rendered = new ArrayList<>();
    boolean[] taken = new boolean[features.size()];
    for (int i = 0; i < features.size(); i++) {
      if (taken[i]) {
        continue;
      }
      if (!(features.get(i).geometry() instanceof Point)) {
        rendered.add(features.get(i));
        continue;
      }
      Point first = (Point) features.get(i).geometry();
      List<Point> members = new ArrayList<>();
      members.add(first);
      for (int j = i + 1; j < features.size(); j++) {
        if (!taken[j] && features.get(j).geometry() instanceof Point) {
          Point other = (Point) features.get(j).geometry();
          double dx = Projection.worldX(other.longitude(), world) - Projection.worldX(first.longitude(), world);
          double dy = Projection.worldY(other.latitude(), world) - Projection.worldY(first.latitude(), world);
          if (Math.hypot(dx, dy) <= radius) {
            taken[j] = true;
            members.add(other);
          }
        }
      }
      rendered.add(members.size() == 1 ? features.get(i) : cluster(members, rendered.size()));
    }
    return rendered;
  }

  private static Feature cluster(List<Point> members, int id) {
    double latitude = 0;
    double longitude = 0;
    for (Point member : members) {
      latitude += member.latitude() / members.size();
      longitude += member.longitude() / members.size();
    }
    JsonObject properties = new JsonObject();
    properties.addProperty("cluster", true);
    // The id is only the cluster's position among this zoom's rendered features, unlike the SDK's
    // supercluster ids, which stay tied to the cluster.
    properties.addProperty("cluster_id", id);
    properties.addProperty("point_count", members.size());
    // Always the full count, such as 1234; the SDK abbreviates a thousand or more, giving 1.2k for
    // 1234.
    properties.addProperty("point_count_abbreviated", String.valueOf(members.size()));
    return Feature.fromGeometry(Point.fromLngLat(longitude, latitude), properties);
  }

  /** A feature drawn by a layer at a point of the view. */
  static final class Symbol {
    final SymbolLayer layer;
    final Feature feature;
    final PointF point;

    Symbol(SymbolLayer layer, Feature feature, PointF point) {
      this.layer = layer;
      this.feature = feature;
      this.point = point;
    }
  }

  public interface OnCameraIdleListener {
    void onCameraIdle();
  }

  public interface OnScaleListener {
    void onScaleBegin(StandardScaleGestureDetector detector);

    void onScale(StandardScaleGestureDetector detector);

    void onScaleEnd(StandardScaleGestureDetector detector);
  }

  public interface OnMapClickListener {
    boolean onMapClick(LatLng point);
  }
}
