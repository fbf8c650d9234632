// Stand-in for the Mapbox Maps SDK's GeoJsonSource: holds GeoJSON features (parsed by the served
// mapbox-sdk-geojson) that the stand-in map renders, clusters and queries.
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {
  private final GeoJsonOptions options;
  private List<Feature> features = Collections.emptyList();

  public GeoJsonSource(String id) {
    this(id, (FeatureCollection) null, new GeoJsonOptions());
  }

  public GeoJsonSource(String id, String geoJson, GeoJsonOptions options) {
    super(id);
    this.options = options;
    setGeoJson(geoJson);
  }

  public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
    super(id);
    this.options = options;
    setGeoJson(features);
  }

  /** Takes a FeatureCollection or a Feature; null empties the source. */
  public void setGeoJson(String json) {
    if (json == null) {
      setGeoJson((FeatureCollection) null);
      return;
    }
    String type = JsonParser.parseString(json).getAsJsonObject().get("type").getAsString();
    if ("Feature".equals(type)) {
      setGeoJson(Feature.fromJson(json));
    } else {
      // Any other type, a bare geometry included, goes to FeatureCollection.fromJson here, while
      // the SDK's setGeoJson accepts every GeoJSON type.
      setGeoJson(FeatureCollection.fromJson(json));
    }
  }

  public void setGeoJson(Feature feature) {
    features = feature == null ? Collections.<Feature>emptyList() : Collections.singletonList(feature);
  }

  public void setGeoJson(FeatureCollection collection) {
    List<Feature> list = collection == null ? null : collection.features();
    features = list == null ? Collections.<Feature>emptyList() : new ArrayList<>(list);
  }

  /** The source's features that pass the filter (all of them for a null filter), unclustered. */
  public List<Feature> querySourceFeatures(Expression filter) {
    List<Feature> matching = new ArrayList<>();
    for (Feature feature : features) {
      if (filter == null || Boolean.TRUE.equals(filter.evaluate(feature))) {
        matching.add(feature);
      }
    }
    return matching;
  }

  public GeoJsonOptions getOptions() {
    // The SDK's GeoJsonSource has no getOptions.
    return options;
  }
}
