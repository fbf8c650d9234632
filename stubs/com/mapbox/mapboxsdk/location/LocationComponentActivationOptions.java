// Stand-in for the Mapbox Maps SDK's LocationComponentActivationOptions: what a location component
// is activated with.
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {
  private final Context context;
  private final Style style;
  private final LocationComponentOptions options;

  private LocationComponentActivationOptions(Builder builder) {
    context = builder.context;
    style = builder.style;
    options = builder.options;
  }

  public static Builder builder(Context context, Style style) {
    return new Builder(context, style);
  }

  public Context context() {
    return context;
  }

  public Style style() {
    return style;
  }

  public LocationComponentOptions locationComponentOptions() {
    return options;
  }

  public static class Builder {
    private final Context context;
    private final Style style;
    private LocationComponentOptions options;

    Builder(Context context, Style style) {
      this.context = context;
      this.style = style;
    }

    public Builder locationComponentOptions(LocationComponentOptions options) {
      this.options = options;
      return this;
    }

    public LocationComponentActivationOptions build() {
      // Builds without checking the style; the SDK's build() throws IllegalArgumentException when
      // the style is not fully loaded.
      return new LocationComponentActivationOptions(this);
    }
  }
}
