/*
 * Runs NestService under Robolectric and checks the rows it writes into each thermostat's SQLite
 * table, which is named by device id, plus the outside weather and the foreground notification.
 * Tests steer the weather by setting the last-fetched time in the weather preferences before
 * starting. They then poll tables with rows, or read the newest row with row, until the service's
 * work appears. The constants and static helpers are shared with the other test classes. tearDown
 * destroys the service a test left in the service field.
 */
package com.callanor.harvest;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.callanor.harvest.data.ThermostatDbHelper;
import com.callanor.harvest.settings.AppSettingsSharedPrefs;
import com.caltanix.sdk.NestAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static com.callanor.harvest.Constants.KEY_DB_OUTSIDE_WEATHER_LAST_FETCHED_TIMESTAMP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NestService records each thermostat's readings, with the outside weather when it has expired.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Device id that also names this thermostat's table; MainTest lists it as Living Room.
     */
    static final String LIVING_ROOM = "peyiJNo0IldT2YlIVtYaGQ";
    static final String BEDROOM = "Kp7xG2mQ0aRbT4vW9yZcLe";
    /**
     * MINUTE is 60,000 ms and DAY is 86,400,000 ms.
     */
    static final long MINUTE = 60 * 1000L;
    static final long DAY = 24 * 60 * MINUTE;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NestService> service;

    @Before
    public void setUp() throws Exception {
        StandIns.reset();
        Settings.saveAuthToken(app, StandIns.token());
    }

    @After
    public void tearDown() {
        // Tests that destroy the service themselves set the field to null, which skips this.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void eachThermostatGetsARowWithTheOutsideWeatherInTheForeground() throws Exception {
        service = start(app);
        // One pass gives one row per thermostat; waitFor polls until each table has exactly one.
        StandIns.waitFor(() -> rows(LIVING_ROOM, null) == 1 && rows(BEDROOM, null) == 1);
        assertEquals("69 20.5 65 18.5", row(LIVING_ROOM, "ambient_temp_f, ambient_temp_c, outside_temp_f, outside_temp_c"));
        // Both thermostats' rows carry the same outside values, 65 and 18.5.
        assertEquals("23.5 cooling 65 18.5", row(BEDROOM, "ambient_temp_c, hvac_state, outside_temp_f, outside_temp_c"));
        // A fetch stores its time, which must lie within the last minute.
        assertTrue(weatherPrefs(app).getLong(KEY_DB_OUTSIDE_WEATHER_LAST_FETCHED_TIMESTAMP, 0) > System.currentTimeMillis() - MINUTE);

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service creates its channel and runs in the foreground with a notification on it
        // whose tap opens MainActivity.
        assertNotNull(notificationManager.getNotificationChannel(NestService.NOTIFICATION_CHANNEL_ID));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(NestService.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withinOneHour45RowsHaveNoWeatherAndRowsOlderThan8DaysGo() throws Exception {
        long now = System.currentTimeMillis();
        // At 104 minutes the last fetch has not expired, so this pass writes no weather; later it
        // is moved to 105 minutes, where it has.
        weatherPrefs(app).edit().putLong(KEY_DB_OUTSIDE_WEATHER_LAST_FETCHED_TIMESTAMP, now - 104 * MINUTE).apply();
        // One row a minute older than eight days and one a minute younger; the pass deletes the
        // first and keeps the second.
        insert(app, LIVING_ROOM, now - 8 * DAY - MINUTE);
        insert(app, LIVING_ROOM, now - 8 * DAY + MINUTE);
        service = start(app);
        // Two rows remain: the kept old row and the new one.
        StandIns.waitFor(() -> rows(LIVING_ROOM, null) == 2 && rows(BEDROOM, null) == 1);
        assertEquals(1, rows(LIVING_ROOM, "timestamp < " + (now - 8 * DAY + 10 * MINUTE)));
        // The new row, timed after now, has no outside temperature.
        assertEquals(1, rows(LIVING_ROOM, "timestamp > " + now + " AND outside_temp_f IS NULL"));

        // at 1 h 45 min the weather has expired: the next pass fetches it
        weatherPrefs(app).edit().putLong(KEY_DB_OUTSIDE_WEATHER_LAST_FETCHED_TIMESTAMP, System.currentTimeMillis() - 105 * MINUTE).apply();
        // Calling the service's thermostat callback runs a second pass, which fetches the weather
        // and writes 65 outside.
        service.get().onThermostatsStructureAssigned(StandIns.thermostats(NestAPI.getInstance()));
        StandIns.waitFor(() -> rows(LIVING_ROOM, "outside_temp_f = 65") == 1);
    }

    @Test
    public void anUnknownPlaceGivesRowsWithoutOutsideTemperatures() throws Exception {
        // A custom postal code replaces the account's; the test expects no weather for it.
        app.getSharedPreferences(AppSettingsSharedPrefs.SHARED_PREFS_APP_SETTINGS, Context.MODE_PRIVATE).edit()
                .putBoolean(AppSettingsSharedPrefs.KEY_OVERRIDE_POSTAL_CODE_SWITCH, true)
                .putString(AppSettingsSharedPrefs.KEY_CUSTOM_POSTAL_CODE_VALUE, "00000").apply();
        service = start(app);
        StandIns.waitFor(() -> rows(LIVING_ROOM, "outside_temp_f IS NULL AND outside_temp_c IS NULL") == 1);
        // The failed fetch stores no time, so getLong returns its default of 0.
        assertEquals(0, weatherPrefs(app).getLong(KEY_DB_OUTSIDE_WEATHER_LAST_FETCHED_TIMESTAMP, 0));
    }

    @Test
    public void anAccountWithoutThermostatsOrStructuresStopsTheService() throws Exception {
        // An account with structures but no thermostats makes the service stop itself.
        StandIns.reset("{\"structures\": {\"s1\": {\"postal_code\": \"94043\", \"country_code\": \"US\"}}}");
        service = start(app);
        StandIns.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        // A thermostat without structures stops it too.
        StandIns.reset("{\"devices\": {\"thermostats\": {\"t1\": {\"device_id\": \"t1\", \"name\": \"Hall\"}}}}");
        service = start(app);
        StandIns.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aSecondStartWhileSigningInRecordsOnceAndLeavesNoListenerBehind() throws Exception {
        // A fetch time of now keeps the weather fresh.
        weatherPrefs(app).edit().putLong(KEY_DB_OUTSIDE_WEATHER_LAST_FETCHED_TIMESTAMP, System.currentTimeMillis()).apply();
        // A second start command, start id 2, arrives while the first start is still signing in;
        // only one row results.
        service = start(app).startCommand(0, 2);
        StandIns.waitFor(() -> rows(LIVING_ROOM, null) == 1);
        service.destroy();
        service = null;
        // After destroy, a structure change and a fresh thermostat fetch add no row.
        NestAPI.getInstance().getStructureSetter().setAway(StandIns.HOME, "away");
        StandIns.thermostats(NestAPI.getInstance());
        assertEquals(1, rows(LIVING_ROOM, null));
    }

    static ServiceController<NestService> start(Context context) {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        return Robolectric.buildService(NestService.class).create().startCommand(0, 1);
    }

    static android.content.SharedPreferences weatherPrefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.shared_prefs_open_weather), Context.MODE_PRIVATE);
    }

    /**
     * Writes a minimal row: a timestamp and 70 °F inside, all other columns left empty.
     */
    static void insert(Context context, String table, long timestamp) {
        ThermostatDbHelper helper = ThermostatDbHelper.getInstance(context);
        helper.createTableIfNotExist(helper.getWritableDatabase(), table);
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("ambient_temp_f", 70);
        helper.getWritableDatabase().insert("'" + table + "'", null, values);
    }

    /**
     * Counts rows matching where, or all rows when where is null.
     */
    static int rows(String table, String where) {
        try (Cursor cursor = ThermostatDbHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("'" + table + "'", null, where, null, null, null, null)) {
            return cursor.getCount();
        } catch (android.database.sqlite.SQLiteException e) {
            return 0;
        }
    }

    /**
     * The columns of the table's newest row, joined by spaces.
     */
    static String row(String table, String columns) {
        try (Cursor cursor = ThermostatDbHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT " + columns + " FROM '" + table + "' ORDER BY timestamp DESC LIMIT 1", null)) {
            cursor.moveToFirst();
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // A NULL column, for which getString returns null, is appended as the text null.
                row.append(i > 0 ? " " : "").append(cursor.getString(i));
            }
            return row.toString();
        }
    }
}
