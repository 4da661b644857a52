/*
 * Drives MainActivity under Robolectric with an auth token saved beforehand. It checks the
 * thermostat rows, the screens the options menu starts, and the target writes the rows send. setUp
 * builds the activity and waits for the list adapter, and row asks that adapter for a view at a
 * position. Target writes are delayed: advance moves the paused main looper ahead so they fire,
 * and StandIns.value reads what was stored under a devices/thermostats path. SetTempHandler is
 * also called directly to check the toast each refused write gives.
 */
package com.callanor.harvest;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.callanor.harvest.settings.AppSettingsSharedPrefs;
import com.callanor.harvest.settings.MainSettingsActivity;
import com.caltanix.sdk.NestAPI;
import com.caltanix.sdk.ThermostatSetter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.callanor.harvest.RecordingTest.LIVING_ROOM;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen lists the thermostats and changes their targets.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Key prefix for StandIns.value; a device id and a field follow, as in
     * devices/thermostats/<id>/target_temperature_f.
     */
    private static final String THERMOSTATS = "devices/thermostats/";
    private static final String BEDROOM = RecordingTest.BEDROOM;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        StandIns.reset();
        // Saved before the activity is built, so no sign-in screen opens.
        Settings.saveAuthToken(app, StandIns.token());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        list = (ListView) main.get().findViewById(R.id.thermostat_list);
        // No test reads rows until the adapter is set.
        StandIns.waitFor(() -> list.getAdapter() != null);
    }

    @After
    public void tearDown() {
        main.destroy();
    }

    @Test
    public void theThermostatsAreListedAndTheMenuOpensTheScreens() throws Exception {
        // Bedroom is Celsius with a low–high range, Basement is off, Office is in eco, and Living
        // Room is Fahrenheit with a single target.
        assertEquals("[Bedroom | Inside: 23.5 | Target: 19.0 • 23.0, Basement | Inside: 16.0 | Target: OFF, "
                + "Office | Inside: 66 | Target: ECO, Living Room | Inside: 69 | Target: 72]", rows());
        // Only the range row shows the heat/cool controls.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.heat_cool_controls).getVisibility());
        assertEquals(View.GONE, row(3).findViewById(R.id.heat_cool_controls).getVisibility());
        // Listing the thermostats also stores the structure's postal code in the app settings.
        assertEquals("94043", app.getSharedPreferences(AppSettingsSharedPrefs.SHARED_PREFS_APP_SETTINGS, Context.MODE_PRIVATE)
                .getString(AppSettingsSharedPrefs.KEY_NEST_POSTAL_CODE, null));

        // Runs pending main-looper tasks so the toolbar menu exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu();
        // Called directly to fill the graph submenu, whose index 3 is Living Room as in the list.
        main.get().onPrepareOptionsMenu(menu);
        SubMenu graphs = menu.findItem(R.id.graph).getSubMenu();
        assertEquals("Living Room", graphs.getItem(3).getTitle());
        main.get().onOptionsItemSelected(graphs.getItem(3));
        Intent graph = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TemperatureGraphActivity.class.getName(), graph.getComponent().getClassName());
        // The graph opens with the device id as table name and the thermostat's F scale.
        assertEquals(LIVING_ROOM + " F", graph.getStringExtra(Constants.KEY_TABLE_NAME) + " " + graph.getStringExtra(Constants.TEMPERATURE_SCALE_KEY));

        main.get().onOptionsItemSelected(menu.findItem(R.id.settings));
        Intent settings = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MainSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen gets the device ids of all four listed thermostats.
        assertEquals(4, settings.getStringArrayListExtra(MainSettingsActivity.THERMOSTAT_DEVICE_IDS_LIST).size());
        main.get().onOptionsItemSelected(menu.findItem(R.id.store));
        assertEquals(StoreActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quickStepsAreSentOnceAfterThePauseInTheThermostatsScale() throws Exception {
        View livingRoom = row(3);
        livingRoom.findViewById(R.id.target_up).performClick();
        advance(1000);
        livingRoom.findViewById(R.id.target_up).performClick();
        // Two taps one second apart raise the shown target from 72 to 74 at once.
        assertEquals("Target: 74", ((TextView) livingRoom.findViewById(R.id.target_temperature)).getText());
        advance(1400);
        // 1400 ms after the second tap the stored target is still 72, so the pause is measured
        // from the last tap.
        assertEquals(72L, StandIns.value(THERMOSTATS + LIVING_ROOM + "/target_temperature_f"));
        advance(100);
        // At 1500 ms a single write of 74 goes out; Celsius then reads 23.5, the half degree
        // nearest 74 °F (23.3 °C).
        StandIns.waitFor(() -> Double.valueOf(23.5).equals(StandIns.value(THERMOSTATS + LIVING_ROOM + "/target_temperature_c")));
        assertEquals(74L, StandIns.value(THERMOSTATS + LIVING_ROOM + "/target_temperature_f"));

        // Bedroom is in Celsius, so each tap moves a bound by half a degree. Low goes 19.0 to 19.5
        // (67.1 °F, stored as 67) and high goes 23.0 to 23.5 (74.3 °F, stored as 74).
        View bedroom = row(0);
        bedroom.findViewById(R.id.target_low_up).performClick();
        advance(1500);
        StandIns.waitFor(() -> Long.valueOf(67).equals(StandIns.value(THERMOSTATS + BEDROOM + "/target_temperature_low_f")));
        bedroom.findViewById(R.id.target_high_up).performClick();
        advance(1500);
        StandIns.waitFor(() -> Long.valueOf(74).equals(StandIns.value(THERMOSTATS + BEDROOM + "/target_temperature_high_f")));
        assertEquals(19.5, StandIns.value(THERMOSTATS + BEDROOM + "/target_temperature_low_c"));
        assertEquals(23.5, StandIns.value(THERMOSTATS + BEDROOM + "/target_temperature_high_c"));
    }

    @Test
    public void aRefusedChangeToastsTheServersError() throws Exception {
        SetTempHandler handler = new SetTempHandler(main.get());
        ThermostatSetter setter = NestAPI.getInstance().getThermostatSetter();
        // For this id the server refuses the write, and its own message becomes the toast.
        handler.setTargetTempFDelayed(setter, "Xw3nH8dJ5sFqU1oP6tVgAr", 70);
        assertEquals("Cannot change target_temperature in eco mode", toastAfterWrite());

        // An id the server does not know gives the generic unknown_error string.
        handler.setTargetTempFDelayed(setter, "no-such-thermostat", 70);
        assertEquals(app.getString(R.string.unknown_error), toastAfterWrite());

        // Five writes 1.5 s apart succeed without a toast; the sixth is refused with
        // rate_limit_error.
        for (int i = 1; i < 6; i++) {
            handler.setTargetTempFDelayed(setter, LIVING_ROOM, 70 + i);
            advance(1500);
        }
        assertEquals(0, ShadowToast.shownToastCount());
        handler.setTargetTempFDelayed(setter, LIVING_ROOM, 60);
        assertEquals(app.getString(R.string.rate_limit_error), toastAfterWrite());
    }

    private String toastAfterWrite() throws Exception {
        // 1500 ms lets the delayed write fire. The helper then waits for one toast, and reset
        // makes the next call count from zero.
        advance(1500);
        StandIns.waitFor(() -> ShadowToast.shownToastCount() == 1);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    private static void advance(long millis) {
        // Runs every main-looper task due within the span on the paused clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View row(int position) {
        // Passing null asks the adapter for a new view rather than reusing one.
        return list.getAdapter().getView(position, null, list);
    }

    private String rows() {
        StringBuilder rows = new StringBuilder("[");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(i);
            // Each row becomes "name | ambient | target", with rows joined by ", " inside
            // brackets.
            rows.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.thermostat_name)).getText())
                    .append(" | ").append(((TextView) row.findViewById(R.id.ambient_temperature)).getText())
                    .append(" | ").append(((TextView) row.findViewById(R.id.target_temperature)).getText());
        }
        return rows.append("]").toString();
    }
}
