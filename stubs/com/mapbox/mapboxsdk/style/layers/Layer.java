// Stand-in for the Mapbox Maps SDK's Layer: a style layer with an id and its properties.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import java.util.HashMap;
import java.util.Map;

public abstract class Layer {
  private final String id;
  private final Map<String, Object> properties = new HashMap<>();

  protected Layer(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void setProperties(PropertyValue<?>... values) {
    for (PropertyValue<?> value : values) {
      properties.put(value.name, value.value);
    }
  }

  /**
   * The value of the named property for a feature (an Expression is evaluated against it), or
   * null when the property is not set. Read by the stand-in map when it places and draws symbols.
   */
  public Object getPropertyValue(String name, Feature feature) {
    // The SDK's Layer has no such getter; property values there are evaluated by the native
    // renderer.
    Object value = properties.get(name);
    return value instanceof Expression ? ((Expression) value).evaluate(feature) : value;
  }
}
