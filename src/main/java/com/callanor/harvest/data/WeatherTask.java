package com.callanor.harvest.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.callanor.harvest.R;
import com.caltanix.sdk.Thermostat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Fetches current weather from OpenWeatherMap off the main thread and hands a parsed Weather to
 * the listener. Any network, response or parse failure yields null instead.
 */
public class WeatherTask extends AsyncTask<Void, Void, Weather> {

    // Constants
    public static final long CARD_WEATHER_TTL_MILLI = 30 * 60 * 1000; // 30 minutes
    /**
     * 105 minutes, or 6,300,000 ms; the card TTL above is 1,800,000 ms.
     */
    public static final long DB_WEATHER_TTL_MILLI = (60 * 60 * 1000) + (45 * 60 * 1000); // 1 hour, 45 mins
    private static final String OPEN_WEATHER_MAP_APP_ID = "YOUR_OPENWEATHERMAP_APP_ID";
    // The system property openweathermap.url points it elsewhere
    private static final String OPEN_WEATHER_MAP_BASE_URL = System.getProperty("openweathermap.url",
            "https://api.openweathermap.org/data/2.5/weather");
    private static final String OPEN_WEATHER_MAP_ZIP_QUERY = "?zip=";
    private static final String OPEN_WEATHER_MAP_NAME_QUERY = "?q=";
    private static final String OPEN_WEATHER_MAP_CITY_ID_QUERY = "?id=";
    private static final String UNITS_IMPERIAL = "&units=imperial";
    private static final String UNITS_METRIC = "&units=metric";
    private static final String LANGUAGE_PARAM = "&lang=";
    private static final String API_KEY_PARAM = "&APPID=";
    private static final String COMMA_SEPARATOR = ",";

    private String postalCode;
    private String countryCode;
    private long cityId = -1;

    private WeatherTaskListener weatherTaskListener;
    private ProgressDialog progress;
    private Thermostat thermostat;
    private Context context;
    private boolean showProgress = false;

    /**
     * WeatherTask constructor for getting the weather by city id
     * @param context A context from the calling object
     * @param cityId OpenWeatherMap city Id
     * @param thermostat A thermostat instance to fetch temperature scale
     */
    public WeatherTask(final Context context,
                       final long cityId,
                       final Thermostat thermostat,
                       final WeatherTaskListener weatherTaskListener) {
        this.context = context;
        this.cityId = cityId;
        this.thermostat = thermostat;
        this.weatherTaskListener = weatherTaskListener;
        Timber.d("WeatherTask cityId: %s", cityId);
    }

    /**
     * WeatherTask constructor for getting the weather by postal code
     * @param context A context from the calling object
     * @param postalCode A zip or postal code
     * @param countryCode A 2 letter country code value from {@link java.util.Locale}
     * @param thermostat A thermostat instance to fetch temperature scale
     */
    public WeatherTask(final Context context,
                       final String postalCode,
                       final String countryCode,
                       final Thermostat thermostat,
                       final WeatherTaskListener weatherTaskListener) {
        this.context = context;
        this.postalCode = postalCode;
        this.countryCode = countryCode;
        this.thermostat = thermostat;
        this.weatherTaskListener = weatherTaskListener;
        Timber.d("WeatherTask postalCode: %s", postalCode);
    }

    /**
     * WeatherTask constructor that shows a ProgressDialog while attempting to fetch the weather.
     * The ProgressDialog is dismissed once the task has finished.
     * @param context A context from the calling object
     * @param postalCode A zip or postal code
     * @param countryCode A 2 letter country code value from {@link java.util.Locale}
     */
    public WeatherTask(final Context context, final String postalCode, final String countryCode, final WeatherTaskListener weatherTaskListener) {
        this(context, postalCode, countryCode, null , weatherTaskListener);
        // Set after delegating so onPreExecute creates the dialog. The thermostat stays null, so
        // the scale comes from the device country.
        showProgress = true;
    }

    /**
     * WeatherTask constructor that shows a ProgressDialog while attempting to fetch the weather.
     * The ProgressDialog is dismissed once the task has finished.
     * @param context A context from the calling object
     * @param cityId OpenWeatherMap city Id
     */
    public WeatherTask(final Context context, final long cityId, final WeatherTaskListener weatherTaskListener) {
        this(context, cityId, null, weatherTaskListener);
        showProgress = true;
    }

    /**
     * Returns a valid Uri String for fetching the weather.
     * @param temperatureScale 'F' or 'C'
     * @return Returns a valid Uri String for fetching the weather.
     */
    private String getUri(final String temperatureScale) {
        final StringBuilder sb = new StringBuilder();
        // Both values must be non-null for the postal path. Otherwise cityId is used, even when it
        // is still -1.
        if (postalCode != null && countryCode != null) {
            sb.append(getPostalCodeUri());
        }
        else {
            sb.append(getOpenWeatherMapCityIdUri());
        }

        // Only an exact "C" selects metric; "F" or any other value gives imperial.
        if (temperatureScale.equals("C")) {
            sb.append(UNITS_METRIC);
        }
        else {
            sb.append(UNITS_IMPERIAL);
        }

        final String languageCode = LocaleUtils.getLanguageCode(context);
        // A null or empty language code leaves the lang parameter out.
        if (!TextUtils.isEmpty(languageCode)) {
            sb.append(LANGUAGE_PARAM);
            sb.append(languageCode);
        }

        sb.append(API_KEY_PARAM);
        sb.append(OPEN_WEATHER_MAP_APP_ID);
        return sb.toString();
    }

    /**
     * Returns "F" or "C," depending on the value of the thermostats temperature scale, or
     * if no thermostat object supplied, determine the temperature based on the local country code.
     */
    private String getTemperatureScale() {
        if (thermostat != null) {
            return thermostat.getTemperatureScale();
        }

        // If no thermostat supplied, determine temp scale based on country
        final String countryCode = LocaleUtils.getCountryCode(context);
        // Only the US gets Fahrenheit; every other country gets Celsius.
        return countryCode.equals(Locale.US.getCountry()) ? "F" : "C";
    }

    /**
     * Returns a valid Uri String based on a postal code and a country code
     * @return Returns a valid Uri String based on a postal code and a country code
     */
    private String getPostalCodeUri() {
        final StringBuilder sb = new StringBuilder();
        sb.append(OPEN_WEATHER_MAP_BASE_URL);

        // The zip query is used only for US. Other countries go by name, e.g. 94043 with US gives
        // ...weather?zip=94043,US, while SW1A 1AA with GB gives ...weather?q=SW1A+1AA,GB.
        if (Locale.US.getCountry().equals(countryCode)) {
            sb.append(OPEN_WEATHER_MAP_ZIP_QUERY);
        }
        else {
            sb.append(OPEN_WEATHER_MAP_NAME_QUERY);
        }

        try {
            sb.append(URLEncoder.encode(postalCode, "utf-8"));
            sb.append(COMMA_SEPARATOR);
            sb.append(countryCode);
        } catch (final UnsupportedEncodingException e) {
            Timber.e(e, "Unable to URL encode. Will continue without encoding...");
            // Restart from empty so a partly appended value is not repeated. The fallback then
            // appends the postal code unencoded.
            sb.setLength(0);
            sb.append(OPEN_WEATHER_MAP_BASE_URL);

            if (Locale.US.getCountry().equals(countryCode)) {
                sb.append(OPEN_WEATHER_MAP_ZIP_QUERY);
            }
            else {
                sb.append(OPEN_WEATHER_MAP_NAME_QUERY);
            }
            sb.append(postalCode);
            sb.append(COMMA_SEPARATOR);
            sb.append(countryCode);
        }
        return sb.toString();
    }

    private String getOpenWeatherMapCityIdUri() {
        final StringBuilder sb = new StringBuilder();
        sb.append(OPEN_WEATHER_MAP_BASE_URL);
        sb.append(OPEN_WEATHER_MAP_CITY_ID_QUERY);
        sb.append(cityId);

        return sb.toString();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showProgress) {
            progress = new ProgressDialog(context);
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.setTitle(context.getString(R.string.loading_title));
            progress.show();
        }
    }

    @Override
    protected @Nullable Weather doInBackground(final Void... params) {
        final JSONObject rootJsonObject;
        try {
            // The scale is read here and again for Weather below, so the requested units and the
            // units Weather is given come from the same method.
            final String uri = getUri(getTemperatureScale());
            final HttpURLConnection con = (HttpURLConnection) new URL(uri).openConnection();
            final StringBuilder sb = new StringBuilder(1024);
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                con.disconnect();
            }

            rootJsonObject = new JSONObject(sb.toString());
            // Success is judged by the cod field in the JSON body. An HTTP error status makes
            // getInputStream throw instead, and the catch below turns that into null.
            final int code = rootJsonObject.getInt("cod");
            if (code != 200) {
                Timber.e("Did not get HTTP 200 OK response");
                return null;
            }
        }
        catch (final Exception e) {
            Timber.e(e, "Something went wrong getting the weather");
            return null;
        }

        try {
            return new Weather(rootJsonObject, getTemperatureScale());
        }
        catch (final JSONException e) {
            Timber.e(e, "Error parsing weather");
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(final Void... values) {
    }

    @Override
    protected void onPostExecute(final Weather weather) {
        // The listener may be null. A failure reaches it as a null weather.
        if (this.weatherTaskListener != null) {
            this.weatherTaskListener.onWeatherReturned(weather, thermostat);
        }

        // progress is non-null here because showProgress also gated its creation in onPreExecute.
        if (showProgress) {
            progress.dismiss();
        }
    }
}
