// Stand-in for the Mapbox Maps SDK's PropertyValue: one named layout or paint property of a layer,
// holding a constant or an Expression.
package com.mapbox.mapboxsdk.style.layers;

public class PropertyValue<T> {
  public final String name;
  public final T value;

  public PropertyValue(String name, T value) {
    this.name = name;
    this.value = value;
  }
}
