// Stand-in for the Mapbox Maps SDK's LocationComponentOptions: how the user's location is drawn.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {
  private final float accuracyAlpha;
  private final int foregroundDrawable;

  private LocationComponentOptions(Builder builder) {
    accuracyAlpha = builder.accuracyAlpha;
    foregroundDrawable = builder.foregroundDrawable;
  }

  public static Builder builder(Context context) {
    // The context is ignored; the SDK builds the defaults from the context's location component
    // theme.
    return new Builder();
  }

  /** Opacity of the accuracy circle, 0 (hidden) to 1. */
  public float accuracyAlpha() {
    return accuracyAlpha;
  }

  /** Drawable resource of the location icon; 0 draws a plain dot. */
  public int foregroundDrawable() {
    return foregroundDrawable;
  }

  public static class Builder {
    private float accuracyAlpha = 0.15f;
    private int foregroundDrawable;

    public Builder accuracyAlpha(float accuracyAlpha) {
      this.accuracyAlpha = accuracyAlpha;
      return this;
    }

    public Builder foregroundDrawable(int foregroundDrawable) {
      this.foregroundDrawable = foregroundDrawable;
      return this;
    }

    public LocationComponentOptions build() {
      return new LocationComponentOptions(this);
    }
  }
}
