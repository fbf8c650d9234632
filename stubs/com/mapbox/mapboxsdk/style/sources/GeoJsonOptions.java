// Stand-in for the Mapbox Maps SDK's GeoJsonOptions: how a GeoJSON source clusters its points.
package com.mapbox.mapboxsdk.style.sources;

public class GeoJsonOptions {
  private boolean cluster;
  private int clusterMaxZoom = 14;
  private int clusterRadius = 50;
  private boolean lineMetrics;

  public GeoJsonOptions withCluster(boolean cluster) {
    this.cluster = cluster;
    return this;
  }

  /** Points still cluster at this zoom and below; past it every point stands alone. */
  public GeoJsonOptions withClusterMaxZoom(int clusterMaxZoom) {
    this.clusterMaxZoom = clusterMaxZoom;
    return this;
  }

  /** Points closer than this many (density-independent) pixels merge into one cluster. */
  public GeoJsonOptions withClusterRadius(int clusterRadius) {
    this.clusterRadius = clusterRadius;
    return this;
  }

  /** Kept for line gradients; the stand-in draws no lines. */
  public GeoJsonOptions withLineMetrics(boolean lineMetrics) {
    this.lineMetrics = lineMetrics;
    return this;
  }

  /**
   * The SDK's GeoJsonOptions is a HashMap of options with no getters like these.
   */
  public boolean isCluster() {
    return cluster;
  }

  public int getClusterMaxZoom() {
    return clusterMaxZoom;
  }

  public int getClusterRadius() {
    return clusterRadius;
  }
}
