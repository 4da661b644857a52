package com.callanor.harvest.settings;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.TextView;

import com.callanor.harvest.R;
import com.callanor.harvest.StandIns;
import com.callanor.harvest.data.ThermostatDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, opened as the main screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * These are also the names of the ThermostatDbHelper tables whose outside temperatures Yes is
     * expected to clear.
     */
    private static final ArrayList<String> DEVICE_IDS = new ArrayList<>(Arrays.asList("t1", "t2"));

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences appSettings =
            app.getSharedPreferences(AppSettingsSharedPrefs.SHARED_PREFS_APP_SETTINGS, Context.MODE_PRIVATE);
    private final SharedPreferences weatherPrefs =
            app.getSharedPreferences(app.getString(R.string.shared_prefs_open_weather), Context.MODE_PRIVATE);
    private MainSettingsActivity activity;
    private MainSettingsFragment fragment;

    @Before
    public void setUp() throws Exception {
        StandIns.reset();
        // Shown later as the summary of the Nest postal code preference.
        appSettings.edit().putString(AppSettingsSharedPrefs.KEY_NEST_POSTAL_CODE, "94043").apply();
        Intent intent = new Intent(app, MainSettingsActivity.class)
                .putStringArrayListExtra(MainSettingsActivity.THERMOSTAT_DEVICE_IDS_LIST, DEVICE_IDS);
        activity = Robolectric.buildActivity(MainSettingsActivity.class, intent).setup().get();
        fragment = (MainSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_settings_fragment");
    }

    @Test
    public void aNewPlaceIsTestedOnLeavingAndYesClearsTheOutsideWeather() throws Exception {
        // Gives each device's table one row with both outside temperatures set, so the clearing
        // can be seen.
        for (String table : DEVICE_IDS) {
            ThermostatDbHelper helper = ThermostatDbHelper.getInstance(app);
            helper.createTableIfNotExist(helper.getWritableDatabase(), table);
            ContentValues values = new ContentValues();
            values.put("outside_temp_f", 50);
            values.put("outside_temp_c", 10);
            helper.getWritableDatabase().insert("'" + table + "'", null, values);
        }
        // Non-zero timestamps that Yes must replace; see the sum checked at the end.
        weatherPrefs.edit().putLong("weatherLastFetchedTimestamp", 5).putLong("cardWeatherLastFetchedTimestamp", 5).apply();
        assertEquals("94043", fragment.findPreference(app.getString(R.string.key_nest_postal_code)).getSummary());

        switchPreference(R.string.key_switch_user_postal_code).performClick();
        // Spaces around the code are trimmed before it is stored and shown as the summary.
        enter(R.string.key_field_user_postal_code, " 10001 ");
        assertEquals("10001", appSettings.getString(AppSettingsSharedPrefs.KEY_CUSTOM_POSTAL_CODE_VALUE, null));
        assertEquals("10001", fragment.findPreference(app.getString(R.string.key_field_user_postal_code)).getSummary());

        // The up button starts the same check as back.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AlertDialog dialog = waitForDialog();
        assertTrue(message(dialog).contains("New York\n28º F / -2.0º C\nSnow"));
        // No leaves the screen open.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // Forgets the first dialog, so waitForDialog waits for the one that back opens.
        ShadowDialog.reset();
        activity.onBackPressed();
        click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        for (String table : DEVICE_IDS) {
            // Counts rows that still have either outside temperature; zero holds whether the
            // values were nulled or the rows were deleted.
            assertEquals(0, ThermostatDbHelper.getInstance(app).getReadableDatabase().query("'" + table + "'", null,
                    "outside_temp_f IS NOT NULL OR outside_temp_c IS NOT NULL", null, null, null, null).getCount());
        }
        // With defaults of -1, both stored as 0 sum to 0; both removed would give -2, and both
        // left at 5 would give 10.
        assertEquals(0, weatherPrefs.getLong("weatherLastFetchedTimestamp", -1) + weatherPrefs.getLong("cardWeatherLastFetchedTimestamp", -1));
    }

    @Test
    public void theWeatherSwitchesExcludeEachOtherAndACityIdMustBeANumber() throws Exception {
        switchPreference(R.string.key_switch_user_postal_code).performClick();
        // Turning the city id switch on turns the postal code switch off. The defaults are the
        // opposite of the expected values, so a missing key fails.
        switchPreference(R.string.key_switch_city_id).performClick();
        assertFalse(switchPreference(R.string.key_switch_user_postal_code).isChecked());
        assertFalse(appSettings.getBoolean(AppSettingsSharedPrefs.KEY_OVERRIDE_POSTAL_CODE_SWITCH, true));
        assertTrue(appSettings.getBoolean(AppSettingsSharedPrefs.KEY_MANUALLY_SET_CITY_ID_SWITCH, false));

        enter(R.string.key_field_city_id, " 6167865 ");
        // An empty field and a name are both rejected with the input error dialog; the reset first
        // makes getLatestDialog this entry's dialog.
        for (String invalid : new String[]{"", "Toronto"}) {
            ShadowDialog.reset();
            enter(R.string.key_field_city_id, invalid);
            assertEquals(app.getString(R.string.settings_input_error_message), message((AlertDialog) ShadowDialog.getLatestDialog()));
        }
        // The trimmed number from the first entry is kept.
        assertEquals(6167865, appSettings.getLong(AppSettingsSharedPrefs.KEY_OPENWEATHERMAP_CITY_ID_VALUE, -1));
        assertEquals("6167865", fragment.findPreference(app.getString(R.string.key_field_city_id)).getSummary());

        switchPreference(R.string.key_switch_smooth_lines).performClick();
        switchPreference(R.string.key_switch_fix_y_axis_zooming).performClick();
        assertFalse(appSettings.getBoolean(AppSettingsSharedPrefs.KEY_SMOOTH_LINES, true));
        // The default is true, so a missing key fails as well as a value left on.
        assertFalse(appSettings.getBoolean(AppSettingsSharedPrefs.KEY_FIT_Y_AXIS_ZOOM, true));
    }

    @Test
    public void anUnknownPlaceShowsTheProblem() throws Exception {
        switchPreference(R.string.key_switch_user_postal_code).performClick();
        enter(R.string.key_field_user_postal_code, "00000");
        activity.onBackPressed();
        assertEquals(app.getString(R.string.weather_prefs_problem_msg), message(waitForDialog()));
        // This is the same problem dialog; No keeps the screen open.
        click(waitForDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unchangedSettingsJustLeave() {
        switchPreference(R.string.key_switch_user_postal_code).performClick();
        // Two clicks restore the starting value, so nothing changed and back finishes without any
        // dialog.
        switchPreference(R.string.key_switch_user_postal_code).performClick();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    private SwitchPreferenceCompat switchPreference(int key) {
        return (SwitchPreferenceCompat) fragment.findPreference(app.getString(key));
    }

    /**
     * As the preference's dialog does when the user types and presses OK.
     */
    private void enter(int key, String text) {
        EditTextPreference preference = (EditTextPreference) fragment.findPreference(app.getString(key));
        // False means the fragment rejected the text; setText is then skipped, as the dialog skips
        // storing it.
        if (preference.callChangeListener(text)) {
            preference.setText(text);
        }
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the click posted to the main looper, so its effects are visible at once.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static AlertDialog waitForDialog() throws Exception {
        // The dialog may come only after a weather fetch, so the looper is run until one is shown.
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
