// Stand-in for the Mapbox SDK set-up the app calls before showing a map (the app's
// maps.sdk.setup.MapboxInitializer): keeps the application context and the access token. The
// stand-in map needs no token, so a missing one is accepted.
package maps.sdk.setup;

import android.content.Context;

public final class MapboxInitializer {
  private static Context applicationContext;
  private static String accessToken;

  private MapboxInitializer() {
  }

  public static synchronized void initialize(Context context, String apiKey) {
    applicationContext = context.getApplicationContext();
    accessToken = apiKey;
  }
}
