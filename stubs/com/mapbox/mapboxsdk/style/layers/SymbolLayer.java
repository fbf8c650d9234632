// Stand-in for the Mapbox Maps SDK's SymbolLayer: icons and labels drawn for the features of a
// source that pass the layer's filter.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.style.expressions.Expression;

public class SymbolLayer extends Layer {
  private final String sourceId;
  private Expression filter;

  public SymbolLayer(String id, String sourceId) {
    super(id);
    this.sourceId = sourceId;
  }

  public String getSourceId() {
    return sourceId;
  }

  public void setFilter(Expression filter) {
    this.filter = filter;
  }

  /** True when the feature passes the filter; a layer without a filter takes every feature. */
  public boolean accepts(Feature feature) {
    // The SDK's SymbolLayer has no accepts method; the native renderer applies filters.
    return filter == null || Boolean.TRUE.equals(filter.evaluate(feature));
  }
}
