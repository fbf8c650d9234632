// Stand-in for the Mapbox SDK's entry point, which the app sets up before showing a map: keeps the
// application context and the access token. The stand-in map needs no token, so a missing one is
// accepted.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
  private static Mapbox instance;

  private final Context applicationContext;
  private String accessToken;

  private Mapbox(Context applicationContext, String accessToken) {
    this.applicationContext = applicationContext;
    this.accessToken = accessToken;
  }

  public static synchronized Mapbox getInstance(Context context, String accessToken) {
    if (instance == null) {
      instance = new Mapbox(context.getApplicationContext(), accessToken);
    } else {
      instance.accessToken = accessToken;
    }
    return instance;
  }
}
