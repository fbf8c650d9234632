/*
 * Reads the operator's fixed settings from app resources through the application context, and
 * stores the selected zone in a private shared preferences file. Each getter reads resources on
 * every call, so no value is cached; only the zone id is ever written.
 */
package io.parking.core.ui.login.email;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.passportparking.mobile.buffaloroam.R;

import java.util.Locale;

import kotlin.Pair;

/**
 * The operator's settings for this app (login mode, names, map defaults, features) and the user's
 * choices stored on the device. Defaults come from the app's resources.
 */
public class UserPreferences {
    private static final String FILE = "user_preferences";
    private static final String SELECTED_ZONE_ID = "selected_zone_id";

    private final Context context;
    private final SharedPreferences preferences;

    public UserPreferences(Context context) {
        // The application context is kept so that this object does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public OperatorLoginMode getOperatorLoginMode() {
        // valueOf throws if the resource is not exactly EMAIL, PHONE or BOTH.
        return OperatorLoginMode.valueOf(context.getString(R.string.operator_login_mode));
    }

    public String getOperatorName() {
        return context.getString(R.string.operator_name);
    }

    /** The operator's word for a parking location, as shown in prompts. */
    public String getOperatorLogin() {
        return context.getString(R.string.operator_location_term);
    }

    /**
     * Reads from the caller's context rather than the stored application context, so the caller's
     * resources and configuration apply.
     */
    public String getOperatorLogin(Context context) {
        return context.getString(R.string.operator_location_term);
    }

    public String zoneTerm(Context context) {
        return context.getString(R.string.operator_zone_term);
    }

    public boolean isFindParkingEnabled() {
        return context.getResources().getBoolean(R.bool.find_parking_enabled);
    }

    public boolean isSwipeDisabled() {
        return context.getResources().getBoolean(R.bool.swipe_disabled);
    }

    public boolean getSmsEnabled() {
        return context.getResources().getBoolean(R.bool.sms_enabled);
    }

    @Nullable
    public String getEnvironmentName(Context context) {
        String name = context.getString(R.string.environment_name);
        // An empty resource means there is no environment name, which is returned as null.
        return name.isEmpty() ? null : name;
    }

    public String getDefaultStringValue() {
        return context.getString(R.string.default_value);
    }

    @Nullable
    public String getSelectedZoneId() {
        return preferences.getString(SELECTED_ZONE_ID, null);
    }

    public void setSelectedZoneId(@Nullable String zoneId) {
        // apply writes in the background; a null zone id removes the entry.
        preferences.edit().putString(SELECTED_ZONE_ID, zoneId).apply();
    }

    @Nullable
    public String getSavedZoneId() {
        // Returns the same stored value as getSelectedZoneId.
        return getSelectedZoneId();
    }

    /** Where the map starts, as (latitude, longitude): the operator's city. */
    public Pair<Double, Double> lastLocation() {
        // parseDouble throws if either resource is not a decimal number.
        return new Pair<>(Double.parseDouble(context.getString(R.string.default_latitude)),
                Double.parseDouble(context.getString(R.string.default_longitude)));
    }

    public double defaultZoom() {
        // The integer resource is widened to a double for the map zoom.
        return context.getResources().getInteger(R.integer.default_zoom);
    }

    public boolean isMetric() {
        // Uses the default locale, not the context. US, LR and MM count as non-metric; every other
        // country, including none, counts as metric.
        String country = Locale.getDefault().getCountry();
        return !("US".equals(country) || "LR".equals(country) || "MM".equals(country));
    }

    public String unitLabel() {
        return context.getString(isMetric() ? R.string.unit_kilometers : R.string.unit_miles);
    }
}
