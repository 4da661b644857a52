/*
 * Shared constants: the client settings passed to NestAPI.setConfig, preference and intent keys,
 * the mode and away strings, and the request code that ties the sign-in flow to its result.
 */
package com.callanor.harvest;

public class Constants {
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    public static final String REDIRECT_URL = "https://www.google.com";

    public static final String OFFICIAL_NEST_APP_PACKAGE_NAME = "com.nest.android";
    public static final String GOOGLE_PLAY_URI_PREFIX = "http://play.google.com/store/apps/details?id=";

    public static final String KEY_STRUCTURE = "structure_key";
    public static final String KEY_THERMOSTAT = "thermostat_key";

    public static final String TEMPERATURE_SCALE_KEY = "temperature_scale";
    public static final String KEY_TEMPERATURE_SCALE_F = "F"; // Fahrenheit
    public static final String KEY_TEMPERATURE_SCALE_C = "C"; // Celsius

    /**
     * Intent extra key whose value is a thermostat's device id, which is also the name of that
     * thermostat's database table.
     */
    public static final String KEY_TABLE_NAME = "key_table_name";
    public static final String KEY_HEAT = "heat";
    public static final String KEY_COOL = "cool";
    public static final String KEY_HEATING = "heating";
    public static final String KEY_COOLING = "cooling";
    public static final String KEY_HEAT_COOL = "heat-cool";
    public static final String KEY_OFF = "off";

    public static final String KEY_AWAY = "away";
    public static final String KEY_HOME = "home";
    public static final String KEY_ECO = "eco";
    public static final String KEY_AUTO_AWAY = "auto-away";

    public static final String KEY_CARD_OUTSIDE_WEATHER_LAST_FETCHED_TIMESTAMP = "cardWeatherLastFetchedTimestamp";
    public static final String KEY_CARD_OUTSIDE_WEATHER_JSON_RESPONSE = "weatherLastFetchedResponse";
    /**
     * NestService stores the time of the last successful weather fetch under this key and compares
     * its age against WeatherTask.DB_WEATHER_TTL_MILLI.
     */
    public static final String KEY_DB_OUTSIDE_WEATHER_LAST_FETCHED_TIMESTAMP = "weatherLastFetchedTimestamp";

    /**
     * Passed to launchAuthFlow and checked in onActivityResult, so both sides use this same value.
     */
    public static final int AUTH_TOKEN_REQUEST_CODE = 123;
}
