package com.callanor.harvest.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.caltanix.sdk.Structure;
import com.caltanix.sdk.Thermostat;

import timber.log.Timber;

import static com.callanor.harvest.settings.AppSettingsSharedPrefs.KEY_CUSTOM_POSTAL_CODE_VALUE;
import static com.callanor.harvest.settings.AppSettingsSharedPrefs.KEY_MANUALLY_SET_CITY_ID_SWITCH;
import static com.callanor.harvest.settings.AppSettingsSharedPrefs.KEY_OPENWEATHERMAP_CITY_ID_VALUE;
import static com.callanor.harvest.settings.AppSettingsSharedPrefs.KEY_OVERRIDE_POSTAL_CODE_SWITCH;
import static com.callanor.harvest.settings.AppSettingsSharedPrefs.SHARED_PREFS_APP_SETTINGS;

/**
 * This class will fetch the weather from OpenweatherMap.org based on user settings.
 * If the user hasn't touched any of the location settings, then the weather will be
 * fetched using the postal code of the Nest structure.
 */
public class WeatherFetcher {

    final Thermostat thermostat;
    final Structure structure;
    final WeatherTaskListener weatherTaskListener;
    final Context context;

    /**
     * Constructor method for weather fetcher
     * @param structure Nest structure
     * @param thermostat thermostat object to be used in WeatherTask
     * @param weatherTaskListener the callback after the weather has been retrieved
     * @param context A context
     */
    public WeatherFetcher(@NonNull final Structure structure,
                   @NonNull final Thermostat thermostat,
                   @NonNull final WeatherTaskListener weatherTaskListener,
                   @NonNull final Context context) {
        this.thermostat = thermostat;
        this.structure = structure;
        this.weatherTaskListener = weatherTaskListener;
        this.context = context;
    }

    /**
     * Executes the weather task
     */
    public void execute() {

        final SharedPreferences appSettings = context.getSharedPreferences(SHARED_PREFS_APP_SETTINGS, Context.MODE_PRIVATE);
        final boolean override = appSettings.getBoolean(KEY_OVERRIDE_POSTAL_CODE_SWITCH, false);
        final boolean manualCityId = appSettings.getBoolean(KEY_MANUALLY_SET_CITY_ID_SWITCH, false);

        WeatherTask weatherTask;

        // The postal code override wins over a manual city ID when both switches are on. The Nest
        // postal code is used only when neither is set.
        if (override) { // If the user chose to override
            // An override switched on with no saved code falls back to the structure's postal
            // code, still paired with the structure's country code.
            final String customPostalCode = appSettings.getString(KEY_CUSTOM_POSTAL_CODE_VALUE, structure.getPostalCode());
            weatherTask = new WeatherTask(context, customPostalCode, structure.getCountryCode(), thermostat, weatherTaskListener);
            Timber.d("Getting weather from user specific postal code: %s", customPostalCode);
        }
        else if (manualCityId){ // If the user set a specific city ID
            // With no saved city ID, -1 reaches WeatherTask unchanged and is sent as id=-1.
            final long cityId = appSettings.getLong(KEY_OPENWEATHERMAP_CITY_ID_VALUE, -1); // Return -1 if not set
            weatherTask = new WeatherTask(context, cityId, thermostat, weatherTaskListener);
            Timber.d("Getting weather from cityId: %d", cityId);
        }
        else { // Default Nest weather
            weatherTask = new WeatherTask(context, structure.getPostalCode(), structure.getCountryCode(), thermostat, weatherTaskListener);
            Timber.d("Getting weather from Nest postal code: %s", structure.getPostalCode());
        }

        // Runs asynchronously. weatherTaskListener hears back on the main thread, with a null
        // Weather when none was parsed.
        weatherTask.execute();
    }
}
