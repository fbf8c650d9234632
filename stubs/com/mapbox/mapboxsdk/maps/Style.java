// Stand-in for the Mapbox Maps SDK's Style: the map's sources, layers (bottom first) and images.
// The style URI is kept but not fetched: the stand-in map starts every style empty.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Style {
  private final String uri;
  private final Map<String, Source> sources = new LinkedHashMap<>();
  private final List<Layer> layers = new ArrayList<>();
  private final Map<String, Bitmap> images = new HashMap<>();
  private final Set<String> sdfImages = new HashSet<>();

  Style(String uri) {
    this.uri = uri;
  }

  /** An SDF image is a shape mask that layers tint with their icon colour. */
  public void addImage(String name, Bitmap image, boolean sdf) {
    images.put(name, image);
    if (sdf) {
      sdfImages.add(name);
    } else {
      sdfImages.remove(name);
    }
  }

  public void addSource(Source source) {
    // A duplicate id throws IllegalStateException here, whereas the SDK throws
    // CannotAddSourceException.
    if (sources.containsKey(source.getId())) {
      throw new IllegalStateException("Source " + source.getId() + " already exists");
    }
    sources.put(source.getId(), source);
  }

  public Source getSource(String id) {
    return sources.get(id);
  }

  /** Adds the layer on top of the others. */
  public void addLayer(Layer layer) {
    // The SDK throws CannotAddLayerException for a duplicate layer id; this stub throws
    // IllegalStateException.
    if (getLayer(layer.getId()) != null) {
      throw new IllegalStateException("Layer " + layer.getId() + " already exists");
    }
    layers.add(layer);
  }

  public Layer getLayer(String id) {
    for (Layer layer : layers) {
      if (layer.getId().equals(id)) {
        return layer;
      }
    }
    return null;
  }

  List<Layer> getLayers() {
    // Package-private here, though the SDK's Style.getLayers is public.
    return layers;
  }

  Bitmap getImage(String name) {
    return images.get(name);
  }

  boolean isSdf(String name) {
    return sdfImages.contains(name);
  }

  @Override
  public String toString() {
    return "Style[" + uri + "]";
  }

  public static class Builder {
    String uri;

    public Builder fromUri(String uri) {
      this.uri = uri;
      return this;
    }
  }

  public interface OnStyleLoaded {
    void onStyleLoaded(Style style);
  }
}
