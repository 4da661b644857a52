package com.callanor.harvest.settings;

/**
 * Keys for the app settings file, read alike by WeatherFetcher and the settings screen.
 */
public final class AppSettingsSharedPrefs {

    // App settings for this application
    public static final String SHARED_PREFS_APP_SETTINGS = "com.callanor.harvest.APP_SETTINGS";

    // String keys & values
    public static final String KEY_NEST_POSTAL_CODE = "key_nest_postal_code";

    // The key for the chart settings shared preference.
    public static final String KEY_FIT_Y_AXIS_ZOOM = "key_fit_y_axis_zoom";

    // True or false value as to whether or not the line should be 'smoothed' when the user
    // views the chart
    public static final String KEY_SMOOTH_LINES = "key_smooth_lines";

    // Keys for the weather location settings
    public static final String KEY_OVERRIDE_POSTAL_CODE_SWITCH = "key_override_postal_code_switch";
    /**
     * Saved values are keyed by these strings, not by the constant names, so changing a string
     * orphans existing settings.
     */
    public static final String KEY_CUSTOM_POSTAL_CODE_VALUE = "key_custom_postal_code_field";
    public static final String KEY_MANUALLY_SET_CITY_ID_SWITCH = "key_manually_set_city_id";
    public static final String KEY_OPENWEATHERMAP_CITY_ID_VALUE = "key_openweathermap_city_id";
}
