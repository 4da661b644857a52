/*
 * Long-running service that records a database row for each thermostat whenever Nest data changes.
 * onStartCommand loads the cached token and authenticates once; the first successful sign-in
 * registers thermostat and structure listeners on the NestAPI singleton. Each listener stores its
 * latest data, and once both a thermostat list and a structure are known,
 * onThermostatsStructureAssigned handles every thermostat: it either starts a weather fetch whose
 * callback, onWeatherReturned, inserts the row with outside temperatures, or inserts the row
 * directly and prunes old rows. The same pass updates the widget and drives GraphDataNotifier.
 * Sign-in failure, revocation, a missing token or an empty list stops the service.
 */
package com.callanor.harvest;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.callanor.harvest.data.ThermostatDbHelper;
import com.callanor.harvest.data.Weather;
import com.callanor.harvest.data.WeatherFetcher;
import com.callanor.harvest.data.WeatherTask;
import com.callanor.harvest.data.WeatherTaskListener;
import com.callanor.harvest.widget.WidgetUpdater;
import com.caltanix.sdk.NestAPI;
import com.caltanix.sdk.NestException;
import com.caltanix.sdk.NestListener;
import com.caltanix.sdk.NestToken;
import com.caltanix.sdk.Structure;
import com.caltanix.sdk.Thermostat;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import static com.callanor.harvest.Constants.KEY_DB_OUTSIDE_WEATHER_LAST_FETCHED_TIMESTAMP;

public class NestService extends Service implements
        WeatherTaskListener,
        ThermostatsStructureAssignedListener {
    /**
     * Id for the ongoing foreground notification posted on Android 8 and later.
     */
    private static final int SERVICE_NOTIFICATION_ID = 1;
    /**
     * GraphDataNotifier posts to this channel too.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "NEST_MONITOR";

    /**
     * Set by the first successful sign-in; it keeps repeated start commands from authenticating
     * again and keeps listeners from being registered twice.
     */
    private boolean isAuthenticated = false;
    private NestToken mToken;
    private NestAPI mNest;
    private NestListener.ThermostatListener thermostatListener;
    private NestListener.StructureListener structureListener;
    private List<Thermostat> thermostatsList;
    private Structure mStructure;
    /**
     * Written by onWeatherReturned just before it calls insertDataToDb with outside weather, the
     * only path that reads it.
     */
    private Weather outsideWeather;
    private ThermostatDbHelper mDbHelper;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        Timber.v("onCreate()");

        NestAPI.setAndroidContext(this);
        this.mNest = NestAPI.getInstance();

        mDbHelper = ThermostatDbHelper.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.v("onStartCommand()");

        // On Android 8 and later a service started with startForegroundService must call
        // startForeground soon after, so this runs before the token check, even on the path that
        // stops the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sendForegroundServiceNotification();
        }

        // load cached token
        mToken = Settings.loadAuthToken(this);
        if (mToken != null) {
            if (!isAuthenticated) {
                // authenticate if available
                authenticate(mToken);
            }
            // START_STICKY lets the system restart the service after killing it; the token is then
            // reloaded here.
            return START_STICKY;
        } else {
            // kill self, can't do anything without auth token
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
    }

    private void sendForegroundServiceNotification() {
        // Android 8+ posts a notification only to an existing channel.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW));

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        startForeground(SERVICE_NOTIFICATION_ID,
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(GraphDataNotifier.getNotificationIconResId())
                        .setColor(ContextCompat.getColor(this, R.color.card_background))
                        .setContentTitle(getString(R.string.notification_nest_service_title))
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .build());
    }

    @Override
    public void onDestroy() {
        Timber.v("onDestroy()");

        // remove all listeners first
        this.mNest.removeListener(thermostatListener);
        this.mNest.removeListener(structureListener);
    }

    private void authenticate(NestToken token) {
        Timber.d("Attempting to authenticate");
        this.mNest.authWithToken(token, new MyNestAuthListener(this) {

            @Override
            public void onAuthSuccess() {
                super.onAuthSuccess();
                // A second start while the first sign-in was pending also signs in; only the first
                // success registers the listeners.
                if (!isAuthenticated) {
                    registerNestListener();
                }
                isAuthenticated = true;
            }

            @Override
            public void onAuthFailure(NestException exception) {
                super.onAuthFailure(exception);
                // stop the service if authentication fails
                stopSelf();
                // Cleared so that a later start command tries to authenticate again.
                isAuthenticated = false;
            }

            @Override
            public void onAuthRevoked() {
                super.onAuthRevoked();
                // the auth token was revoked, stop the service
                isAuthenticated = false;
                stopSelf();
            }
        });
    }

    private void registerNestListener() {
        Timber.v("Registering thermostat listener.");
        thermostatListener = new NestListener.ThermostatListener() {
            @Override
            public void onUpdate(@NonNull ArrayList<Thermostat> thermostats) {
                // An account with no thermostats leaves nothing to record, so the service stops.
                if (thermostats.isEmpty()) {
                    Timber.e("No thermostats found on this account, stopping service");
                    stopSelf();
                    return;
                }

                Timber.v("ThermostatListener onUpdate() called.");
                // The two listeners can report in either order; whichever finds the other's data
                // already present starts processing, and after both are known every update of
                // either starts a new pass.
                thermostatsList = thermostats;
                if (mStructure != null) {
                    onThermostatsStructureAssigned(thermostatsList);
                }
            }
        };

        Timber.v("Registering structure listener.");
        structureListener = new NestListener.StructureListener() {
            @Override
            public void onUpdate(@NonNull ArrayList<Structure> structures) {
                Timber.v("StructureListener onUpdate() called.");
                if (structures.isEmpty()) {
                    Timber.e("No structures found on this account, stopping service");
                    stopSelf();
                    return;
                }

                // Only the first structure is used, both for weather and for the widget.
                mStructure = structures.get(0);
                if (thermostatsList != null) {
                    onThermostatsStructureAssigned(thermostatsList);
                }
            }
        };

        this.mNest.addThermostatListener(thermostatListener);
        this.mNest.addStructureListener(structureListener);
    }

    @Override
    public void onThermostatsStructureAssigned(List<Thermostat> thermostatList) {
        SharedPreferences outsideWeatherPrefs = getSharedPreferences(getString(R.string.shared_prefs_open_weather), Context.MODE_PRIVATE);
        // Read from the open-weather preferences; 0 when weather has never been fetched.
        final long weatherRequestTimestamp = outsideWeatherPrefs.getLong(KEY_DB_OUTSIDE_WEATHER_LAST_FETCHED_TIMESTAMP, 0);
        final long lastWeatherUsableTime = System.currentTimeMillis() - weatherRequestTimestamp;
        // Expiry is decided once per pass: 0 means never fetched and counts as expired. Because
        // the timestamp is only written when a fetch succeeds, every thermostat in an expired pass
        // starts its own fetch.
        final boolean weatherIsExpired = weatherRequestTimestamp <= 0 || lastWeatherUsableTime >= WeatherTask.DB_WEATHER_TTL_MILLI;

        for (int i = 0; i < thermostatList.size(); i++) {
            Thermostat thermostat = thermostatList.get(i);

            if (weatherIsExpired) {
                // our weather data expired, get fresh weather then insert the data to DB
                Timber.d("time is expired, getting weather...");
                // The row for this thermostat is inserted later, in onWeatherReturned.
                new WeatherFetcher(mStructure, thermostat, this, this).execute();
            } else {
                // insert data to DB without weather
                Timber.d("time is within TTL, not getting weather");
                insertDataToDb(false, thermostat);
                deleteRowsOlderThanEightDays(thermostat.getDeviceId());
            }

            // Update widget with this data
            WidgetUpdater.updateWidget(this, thermostat, mStructure);

            // notify the user about the amount of historical data available, if still needed
            if (GraphDataNotifier.notificationsNeeded(this, thermostat.getDeviceId())) {
                // Stored before notify so that notify compares against the current oldest row.
                GraphDataNotifier.setOldestTimestamp(this, thermostat.getDeviceId());
                GraphDataNotifier.notify(this, thermostat);
            }
        }
    }

    /**
     * Each device id has its own table; every call adds one row stamped with the current time.
     */
    private void insertDataToDb(boolean insertOutsideWeather, Thermostat thermostat) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // create the table in case it doesn't exist yet
        mDbHelper.createTableIfNotExist(db, thermostat.getDeviceId());

        long currentTimestamp = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("timestamp", currentTimestamp);

        // Thermostat data
        values.put("hvac_mode", thermostat.getHvacMode());
        values.put("hvac_state", thermostat.getHvacState());
        values.put("target_temp_c", thermostat.getTargetTemperatureC());
        values.put("target_temp_f", thermostat.getTargetTemperatureF());
        values.put("target_temp_low_c", thermostat.getTargetTemperatureLowC());
        values.put("target_temp_low_f", thermostat.getTargetTemperatureLowF());
        values.put("target_temp_high_c", thermostat.getTargetTemperatureHighC());
        values.put("target_temp_high_f", thermostat.getTargetTemperatureHighF());
        values.put("ambient_temp_f", thermostat.getAmbientTemperatureF());
        values.put("ambient_temp_c", thermostat.getAmbientTemperatureC());
        values.put("inside_humidity", thermostat.getHumidity());

        // Only when true are the outside-temperature columns put into the values at all;
        // outsideWeather must already be set.
        if (insertOutsideWeather) {
            long outsideTempF = outsideWeather.getCurrentTempF();
            double outsideTempC = outsideWeather.getCurrentTempC();
            values.put("outside_temp_f", outsideTempF);
            values.put("outside_temp_c", outsideTempC);
        }
        values.put("has_leaf", thermostat.getHasLeaf());

        try {
            db.beginTransaction();
            // insert returns -1 instead of throwing when the row cannot be written, so a failed
            // insert is logged as row -1 and the transaction still commits.
            long newRowId = db.insert("'" + thermostat.getDeviceId() + "'", null, values);
            Timber.v("New row #%d inserted to %s. Target temp is %d F", newRowId, thermostat.getName(), thermostat.getTargetTemperatureF());
            // Without setTransactionSuccessful, endTransaction in the finally block rolls the work
            // back; an exception skips this line.
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            Timber.e(exception, "Error inserting values to database");
        } finally {
            db.endTransaction();
        }
    }

    private void deleteRowsOlderThanEightDays(String deviceId) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        long currentTimestamp = System.currentTimeMillis();
        // The cutoff is now minus DAYS_TO_PERSIST whole days; with a value of 8 that is
        // 691,200,000 ms before now.
        long eightDaysAgo = currentTimestamp - (AlarmManager.INTERVAL_DAY * TemperatureChart.DAYS_TO_PERSIST);
        // Rows with a timestamp strictly before the cutoff are removed; the clause is built only
        // from a number.
        String where = "timestamp < " + String.valueOf(eightDaysAgo);

        try {
            db.beginTransaction();
            int rowsDeleted = db.delete("'" + deviceId + "'", where, null);
            Timber.v("%d rows deleted for being older than %d days", rowsDeleted, TemperatureChart.DAYS_TO_PERSIST);
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            Timber.e(exception, "Error deleting values from database");
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onWeatherReturned(Weather weather, Thermostat thermostat) {
        if (weather != null) {
            outsideWeather = weather;

            // record when the weather was last fetched
            getSharedPreferences(getString(R.string.shared_prefs_open_weather), Context.MODE_PRIVATE)
                    .edit()
                    .putLong(KEY_DB_OUTSIDE_WEATHER_LAST_FETCHED_TIMESTAMP, System.currentTimeMillis())
                    .apply();

            insertDataToDb(true, thermostat);
        } else {
            // no weather available, insert the data without outside temperatures
            Timber.e("Unable to get weather. Inserting data to DB without it");
            insertDataToDb(false, thermostat);
        }
    }
}
