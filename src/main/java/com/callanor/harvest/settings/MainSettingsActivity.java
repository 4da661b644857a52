package com.callanor.harvest.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.callanor.harvest.R;
import com.callanor.harvest.data.LocaleUtils;
import com.callanor.harvest.data.TemperatureFormatter;
import com.callanor.harvest.data.ThermostatDbHelper;
import com.callanor.harvest.data.Weather;
import com.callanor.harvest.data.WeatherTask;

import java.util.List;

import timber.log.Timber;

import static com.callanor.harvest.Constants.KEY_CARD_OUTSIDE_WEATHER_LAST_FETCHED_TIMESTAMP;
import static com.callanor.harvest.Constants.KEY_DB_OUTSIDE_WEATHER_LAST_FETCHED_TIMESTAMP;
import static com.callanor.harvest.settings.AppSettingsSharedPrefs.KEY_CUSTOM_POSTAL_CODE_VALUE;
import static com.callanor.harvest.settings.AppSettingsSharedPrefs.KEY_MANUALLY_SET_CITY_ID_SWITCH;
import static com.callanor.harvest.settings.AppSettingsSharedPrefs.KEY_NEST_POSTAL_CODE;
import static com.callanor.harvest.settings.AppSettingsSharedPrefs.KEY_OPENWEATHERMAP_CITY_ID_VALUE;
import static com.callanor.harvest.settings.AppSettingsSharedPrefs.KEY_OVERRIDE_POSTAL_CODE_SWITCH;
import static com.callanor.harvest.settings.AppSettingsSharedPrefs.SHARED_PREFS_APP_SETTINGS;

/**
 * Hosts the settings fragment. When leaving after the weather location settings changed, it
 * test-fetches weather for the new location and asks the user before clearing cached outside
 * weather.
 */
public class MainSettingsActivity extends AppCompatActivity {

    public static final String THERMOSTAT_DEVICE_IDS_LIST = "thermostatDeviceIds";

    private Toolbar toolbar;
    private final String FRAGMENT_TAG = "tag_settings_fragment";
    private ThermostatDbHelper mDbHelper;
    private List<String> thermostatDeviceIds;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref_with_toolbar);
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();

        final FragmentManager fragmentManager = getSupportFragmentManager();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // replace keeps a single settings fragment under FRAGMENT_TAG, the tag handleBackPress
        // looks it up by.
        fragmentManager
                .beginTransaction()
                .replace(R.id.prefs_content, new MainSettingsFragment(), FRAGMENT_TAG)
                .commit();

        // Database stuff
        mDbHelper = ThermostatDbHelper.getInstance(this);
        // Null when the launching intent omits the extra. Clearing outside weather then fails
        // inside the try, is logged, and commits nothing.
        thermostatDeviceIds = getIntent().getStringArrayListExtra(THERMOSTAT_DEVICE_IDS_LIST);
    }

    /**
     * Initiates the flow for getting new weather for the changed prefs. This will confirm the
     * change with the user, and if all goes well, will clear all the weather saved in the database
     * and start fetching weather again.
     */
    private void startWeatherConfirmationFlow(final Context context) {

        final SharedPreferences appSettings = context.getSharedPreferences(SHARED_PREFS_APP_SETTINGS, Context.MODE_PRIVATE);
        final boolean override = appSettings.getBoolean(KEY_OVERRIDE_POSTAL_CODE_SWITCH, false);
        final boolean manualCityId = appSettings.getBoolean(KEY_MANUALLY_SET_CITY_ID_SWITCH, false);

        WeatherTask weatherTask;

        if (override) { // If the user chose to override
            // Unlike WeatherFetcher, these branches use the device country and an empty-string
            // default and pass no thermostat. The task therefore shows a progress dialog and picks
            // units by country.
            final String customPostalCode = appSettings.getString(KEY_CUSTOM_POSTAL_CODE_VALUE, "");
            weatherTask = new WeatherTask(this, customPostalCode, LocaleUtils.getCountryCode(this), null) {
                @Override
                protected void onPostExecute(final Weather weather) {
                    // super dismisses the progress dialog before the result dialog appears.
                    super.onPostExecute(weather);
                    final String msg = getMessageFromWeather(weather);
                    showDialog(MainSettingsActivity.this, msg);
                }
            };
        }
        else if (manualCityId){ // If the user set a specific city ID
            final long cityId = appSettings.getLong(KEY_OPENWEATHERMAP_CITY_ID_VALUE, -1); // Return -1 if not set
            weatherTask = new WeatherTask(this, cityId, null) {
                @Override
                protected void onPostExecute(final Weather weather) {
                    super.onPostExecute(weather);
                    final String msg = getMessageFromWeather(weather);
                    showDialog(MainSettingsActivity.this, msg);
                }
            };
        }
        else { // Default Nest weather
            // An empty stored Nest postal code still takes the postal path, since only a null
            // postal code switches to the city ID.
            weatherTask = new WeatherTask(this, appSettings.getString(KEY_NEST_POSTAL_CODE, ""), LocaleUtils.getCountryCode(this), null) {
                @Override
                protected void onPostExecute(final Weather weather) {
                    super.onPostExecute(weather);
                    final String msg = getMessageFromWeather(weather);
                    showDialog(MainSettingsActivity.this, msg);
                }
            };
        }

        weatherTask.execute();
    }

    /**
     * Shows a confirmation dialog to the user and if a successful weather response was returned, will
     * update the database if the user wishes to do so.
     * @param context A context
     * @param msg The message to display in the dialog
     */
    private void showDialog(final Context context, final String msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.weather_prefs_changed_title));

        // Failure is detected by matching the exact problem string, so getMessageFromWeather must
        // return that string alone when weather is null.
        if (msg.equals(getString(R.string.weather_prefs_problem_msg))) { // If there was a problem contacting Open Weather Map
            builder.setMessage(msg);
            builder.setNegativeButton(getString(R.string.dialog_generic_ok), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // Do nothing
                }
            });
        }
        else { // If the weather was successfully fetched from Open Weather Map
            builder.setMessage(msg);
            builder.setPositiveButton(getString(R.string.generic_dialog_yes), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // Calls the superclass directly so the overridden onBackPressed does not start
                    // this flow again.
                    MainSettingsActivity.super.onBackPressed();

                    // Clear both the outside weather caches to force a reload.
                    context.getSharedPreferences(getString(R.string.shared_prefs_open_weather), Context.MODE_PRIVATE).edit()
                            .putLong(KEY_DB_OUTSIDE_WEATHER_LAST_FETCHED_TIMESTAMP, 0)
                            .putLong(KEY_CARD_OUTSIDE_WEATHER_LAST_FETCHED_TIMESTAMP, 0).apply();

                    // Clear the weather database.
                    clearAllOutsideWeather(thermostatDeviceIds);
                }
            });

            builder.setNegativeButton(getString(R.string.generic_dialog_no), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // Do nothing
                }
            });
        }

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Clears all outside weather from the each table in the database. There are some things that
     * cannot be specified as parameters in a prepared SQL statement, and in prepared statements:
     * <p>
     * * table/column names (always quote column names)
     * * keywords (like NULL for example)
     *
     * <b>sqlite has special syntax to quote table and column names:</b>
     * <br>Single-Apostrophes for normal text <code>'</code>
     * <br>Double-quotes normally used for named identifiers <code>"</code>
     * <br>Backtick extension taken from MySQL <code>`</code>
     * <br>Square brackets pair from MS Access and SQL Server <code>[]</code>
     */
    private void clearAllOutsideWeather(final List<String> deviceIds) {

        final SQLiteDatabase db = mDbHelper.getWritableDatabase();

        try {

            // One transaction spans all tables. Any failure skips setTransactionSuccessful, so
            // endTransaction rolls back every table.
            db.beginTransaction();

            final ContentValues values = new ContentValues();
            values.putNull("outside_temp_c");
            values.putNull("outside_temp_f");

            // Each thermostat has its own table, named by its device ID.
            for (int i = 0; i < deviceIds.size(); i++) {
                final String thermostatId = deviceIds.get(i);

                // The table name is quoted, see the comment above this method; embedded quotes are doubled
                final int count = db.update(
                        "'" + thermostatId.replace("'", "''") + "'",
                        values,
                        null,
                        null);

                Timber.v("%d rows cleared of outside weather on table %s", count, thermostatId);
            }

            db.setTransactionSuccessful();

        } catch(final Exception e) {
            Timber.e(e, "Error updating values for outside weather in database");
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Formats the dialog message based on the Weather payload
     * @param weather Weather object to be 'display-ed' based on it's values
     * @return The dialog message.
     */
    private String getMessageFromWeather(@Nullable final Weather weather) {

        final StringBuilder messageBuilder = new StringBuilder();

        if (weather != null) { // Successfully got the weather from OpenWeatherMap
            messageBuilder.append(getString(R.string.weather_prefs_changed_msg));
            messageBuilder.append("\n\n");
            messageBuilder.append(weather.getName());
            messageBuilder.append("\n");
            messageBuilder.append(TemperatureFormatter.getTemperatureF(weather.getCurrentTempF()));
            messageBuilder.append("\u00ba F");
            messageBuilder.append(" / ");
            messageBuilder.append(TemperatureFormatter.getTemperatureC((float) weather.getCurrentTempC()));
            messageBuilder.append("\u00ba C");
            messageBuilder.append("\n");
            messageBuilder.append(weather.getMainWeather());
            messageBuilder.append("\n\n");
            messageBuilder.append(getString(R.string.weather_prefs_changed_warning));

        }
        else { // Did not get a response from OpenWeatherMap
            messageBuilder.append(getString(R.string.weather_prefs_problem_msg));
        }
        return messageBuilder.toString();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar Up button is handled the same way as Back.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        handleBackPress();
        return true;
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    private void handleBackPress() {

        // If the weather preferences were changed, ask the user to confirm the new location
        // before the cached weather is cleared; otherwise just leave the activity
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Relies on the fragment added under FRAGMENT_TAG in onCreate being present.
        final MainSettingsFragment frag = (MainSettingsFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);

        if (frag.weatherPreferencesModified()) {
            Timber.d("WeatherPreferences have been modified");
            // Start the flow for getting new weather based on new weather settings
            startWeatherConfirmationFlow(this);
        }
        else {
            Timber.d("WeatherPreferences were not modified");
            super.onBackPressed(); // Nothing changed and backing out of this activity
        }
    }
}
