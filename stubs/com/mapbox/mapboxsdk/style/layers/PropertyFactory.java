// Stand-in for the Mapbox Maps SDK's PropertyFactory: the symbol-layer properties the app sets.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public final class PropertyFactory {
  private PropertyFactory() {
  }

  public static PropertyValue<String> iconImage(String value) {
    return new PropertyValue<>("icon-image", value);
  }

  public static PropertyValue<Float> iconSize(Float value) {
    return new PropertyValue<>("icon-size", value);
  }

  public static PropertyValue<Expression> iconSize(Expression expression) {
    return new PropertyValue<>("icon-size", expression);
  }

  public static PropertyValue<Integer> iconColor(int color) {
    // The SDK turns the int into an rgba string, giving PropertyValue<String>; this stub keeps the
    // Integer.
    return new PropertyValue<>("icon-color", color);
  }

  public static PropertyValue<Expression> iconColor(Expression expression) {
    return new PropertyValue<>("icon-color", expression);
  }

  public static PropertyValue<Expression> textField(Expression expression) {
    return new PropertyValue<>("text-field", expression);
  }

  public static PropertyValue<Float> textSize(Float value) {
    return new PropertyValue<>("text-size", value);
  }

  public static PropertyValue<Integer> textColor(int color) {
    // Likewise, the SDK stores an rgba string here.
    return new PropertyValue<>("text-color", color);
  }

  public static PropertyValue<Boolean> textIgnorePlacement(Boolean value) {
    return new PropertyValue<>("text-ignore-placement", value);
  }

  public static PropertyValue<Float[]> textOffset(Float[] value) {
    return new PropertyValue<>("text-offset", value);
  }

  public static PropertyValue<Boolean> textAllowOverlap(Boolean value) {
    return new PropertyValue<>("text-allow-overlap", value);
  }
}
