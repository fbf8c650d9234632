// Stand-in for the Mapbox Maps SDK's MapView (its native renderer cannot run here): a plain view
// that hosts a MapboxMap, draws the style's symbols and the user's location as flat shapes, turns
// taps, drags and pinches (detected by the served mapbox-android-gestures) into map clicks and
// camera moves, and keeps the camera across saved instance state.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import androidx.core.content.ContextCompat;
import com.mapbox.android.gestures.AndroidGesturesManager;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.StandardGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
  private static final String CAMERA_STATE = "mapbox_camera";
  private static final int LAND_COLOR = 0xFFE8ECE4;
  private static final int DEFAULT_SYMBOL_COLOR = 0xFF546E7A;
  private static final int LOCATION_COLOR = 0xFF1E88E5;

  private final MapboxMap map;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<OnDidFinishLoadingStyleListener> styleListeners = new ArrayList<>();
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private AndroidGesturesManager gestures;
  private boolean destroyed;

  public MapView(Context context) {
    this(context, null);
  }

  public MapView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setWillNotDraw(false);
    map = new MapboxMap(this);
  }

  /** Hands the map to the callback after the current message, unless the view is destroyed. */
  public void getMapAsync(final OnMapReadyCallback callback) {
    // Always posted, so the callback never runs inside this call; the SDK runs it at once when its
    // map is already ready.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!destroyed) {
          callback.onMapReady(map);
        }
      }
    });
  }

  /** Called each time a style has finished loading, after the style's own callbacks. */
  public void addOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) {
    styleListeners.add(listener);
  }

  /** Restores the camera saved by onSaveInstanceState. */
  public void onCreate(Bundle savedInstanceState) {
    Bundle saved = savedInstanceState == null ? null : savedInstanceState.getBundle(CAMERA_STATE);
    if (saved != null) {
      map.setCameraPosition(new CameraPosition.Builder()
          .target(new LatLng(saved.getDouble("latitude"), saved.getDouble("longitude")))
          .zoom(saved.getDouble("zoom"))
          .tilt(saved.getDouble("tilt"))
          .bearing(saved.getDouble("bearing"))
          .build());
    }
  }

  public void onSaveInstanceState(Bundle outState) {
    CameraPosition camera = map.getCameraPosition();
    Bundle saved = new Bundle();
    saved.putDouble("latitude", camera.target.getLatitude());
    saved.putDouble("longitude", camera.target.getLongitude());
    saved.putDouble("zoom", camera.zoom);
    saved.putDouble("tilt", camera.tilt);
    saved.putDouble("bearing", camera.bearing);
    outState.putBundle(CAMERA_STATE, saved);
  }

  // The stand-in has no render thread, tiles or location updates to start, pause or release: it
  // draws on demand. Stopping ends a running camera animation at its current point.
  public void onStart() {
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onStop() {
    map.stopCameraAnimation();
  }

  public void onLowMemory() {
  }

  /** The map stops: pending callbacks and style loads are dropped. */
  public void onDestroy() {
    destroyed = true;
    map.stopCameraAnimation();
    handler.removeCallbacksAndMessages(null);
  }

  boolean isDestroyed() {
    return destroyed;
  }

  void onStyleFinishedLoading() {
    for (OnDidFinishLoadingStyleListener listener : new ArrayList<>(styleListeners)) {
      listener.onDidFinishLoadingStyle();
    }
    invalidate();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (gestures == null) {
      gestures = createGestures();
    }
    gestures.onTouchEvent(event);
    return true;
  }

  private AndroidGesturesManager createGestures() {
    AndroidGesturesManager manager = new AndroidGesturesManager(getContext());
    manager.setStandardGestureListener(new StandardGestureDetector.SimpleStandardOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent event) {
        map.onTap(new PointF(event.getX(), event.getY()));
        return true;
      }
    });
    manager.setMoveGestureListener(new MoveGestureDetector.SimpleOnMoveGestureListener() {
      @Override
      public boolean onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
        map.panBy(distanceX, distanceY);
        return true;
      }

      @Override
      public void onMoveEnd(MoveGestureDetector detector, float velocityX, float velocityY) {
        // The lift velocity is ignored, so the map stops with the finger; the SDK flings it on.
        map.notifyCameraIdle();
      }
    });
    manager.setStandardScaleGestureListener(
        new StandardScaleGestureDetector.SimpleStandardOnScaleGestureListener() {
          @Override
          public boolean onScaleBegin(StandardScaleGestureDetector detector) {
            map.onScaleBegin(detector);
            return true;
          }

          @Override
          public boolean onScale(StandardScaleGestureDetector detector) {
            map.onScale(detector);
            return true;
          }

          @Override
          public void onScaleEnd(StandardScaleGestureDetector detector, float velocityX, float velocityY) {
            map.onScaleEnd(detector);
          }
        });
    return manager;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.drawColor(LAND_COLOR);
    float density = getResources().getDisplayMetrics().density;
    float radius = MapboxMap.SYMBOL_RADIUS_DP * density;
    List<MapboxMap.Symbol> symbols = map.placeSymbols();
    for (int i = symbols.size() - 1; i >= 0; i--) {
      drawSymbol(canvas, symbols.get(i), radius);
    }
    drawLocation(canvas, radius);
  }

  private void drawSymbol(Canvas canvas, MapboxMap.Symbol symbol, float radius) {
    Object image = symbol.layer.getPropertyValue("icon-image", symbol.feature);
    if (image != null) {
      int color = color(symbol.layer.getPropertyValue("icon-color", symbol.feature), DEFAULT_SYMBOL_COLOR);
      Bitmap bitmap = map.getStyle().getImage(image.toString());
      paint.setColor(color);
      paint.setStyle(Paint.Style.FILL);
      if (bitmap == null) {
        canvas.drawCircle(symbol.point.x, symbol.point.y, radius, paint);
      } else {
        paint.setColorFilter(map.getStyle().isSdf(image.toString())
            ? new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) : null);
        // Every icon is scaled into one square twice the symbol radius across; the SDK draws the
        // image at its own size times icon-size.
        canvas.drawBitmap(bitmap, null, new RectF(symbol.point.x - radius, symbol.point.y - radius,
            symbol.point.x + radius, symbol.point.y + radius), paint);
        paint.setColorFilter(null);
      }
    }
    Object text = symbol.layer.getPropertyValue("text-field", symbol.feature);
    if (text != null) {
      Object size = symbol.layer.getPropertyValue("text-size", symbol.feature);
      Object offset = symbol.layer.getPropertyValue("text-offset", symbol.feature);
      float textSize = (size instanceof Float ? (Float) size : 16f)
          * getResources().getDisplayMetrics().scaledDensity;
      paint.setTextSize(textSize);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setColor(color(symbol.layer.getPropertyValue("text-color", symbol.feature), Color.BLACK));
      Float[] em = offset instanceof Float[] ? (Float[]) offset : new Float[] {0f, 0f};
      canvas.drawText(text.toString(), symbol.point.x + em[0] * textSize,
          symbol.point.y + textSize / 3 + em[1] * textSize, paint);
    }
  }

  /** The user's position with its accuracy circle, while the location component is enabled. */
  private void drawLocation(Canvas canvas, float radius) {
    LocationComponent component = map.getLocationComponent();
    Location location = component.getLastKnownLocation();
    if (!component.isLocationComponentEnabled() || location == null) {
      return;
    }
    PointF point = map.getProjection().toScreenLocation(
        new LatLng(location.getLatitude(), location.getLongitude()));
    LocationComponentOptions options = component.getLocationComponentOptions();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(LOCATION_COLOR);
    paint.setAlpha((int) (255 * (options == null ? 0.15f : options.accuracyAlpha())));
    canvas.drawCircle(point.x, point.y,
        (float) (location.getAccuracy() / map.getProjection().metersPerPixel(location.getLatitude())), paint);
    paint.setAlpha(255);
    Drawable icon = options == null || options.foregroundDrawable() == 0 ? null
        : ContextCompat.getDrawable(getContext(), options.foregroundDrawable());
    if (icon == null) {
      canvas.drawCircle(point.x, point.y, radius / 2, paint);
    } else {
      icon.setBounds((int) (point.x - radius), (int) (point.y - radius),
          (int) (point.x + radius), (int) (point.y + radius));
      icon.draw(canvas);
    }
  }

  private static int color(Object value, int fallback) {
    if (value instanceof Integer) {
      return (Integer) value;
    }
    try {
      // Only Android color strings such as #RRGGBB or red are read; rgb(), rgba() and hsl()
      // strings, which the SDK takes, fall back.
      return value == null ? fallback : Color.parseColor(value.toString());
    } catch (IllegalArgumentException e) {
      return fallback;
    }
  }

  public interface OnDidFinishLoadingStyleListener {
    void onDidFinishLoadingStyle();
  }
}
