/*
 * Posts up to four one-time notifications per thermostat as its recorded history grows past 12
 * hours, 1 day, 3 days and 7 days. setOldestTimestamp copies the oldest database timestamp for a
 * device into the temperature-graph preferences, and notify compares that stored value with the
 * current time to pick the next milestone. Per-device boolean flags in the same preferences record
 * which notifications have been shown, and notificationsNeeded reads them so callers can skip the
 * work once all four are done. NestService calls notificationsNeeded, then setOldestTimestamp,
 * then notify, so notify reads a freshly stored timestamp.
 */
package com.callanor.harvest;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import com.callanor.harvest.data.ThermostatDbHelper;
import com.caltanix.sdk.Thermostat;

import timber.log.Timber;

import static com.callanor.harvest.Constants.KEY_TABLE_NAME;
import static com.callanor.harvest.Constants.TEMPERATURE_SCALE_KEY;

/*
 This class notifies the user once at each of four points as thermostat data
 collected in the background accumulates for the temperature graph.
*/

public class GraphDataNotifier {
    /**
     * Key suffixes: each stored key is the device id followed by one of these, so one preference
     * file keeps separate flags for every thermostat. The four flag names also select the text in
     * buildAndShowNotification.
     */
    private static final String KEY_DATA_AVAILABLE_DISPLAYED = "dataIsAvailable";
    private static final String KEY_ONE_DAY_AVAILABLE_DISPLAYED = "oneDayAvailable";
    private static final String KEY_THREE_DAYS_AVAILABLE_DISPLAYED = "threeDaysAvailable";
    private static final String KEY_GRAPH_FULL_DISPLAYED = "graphFull";
    private static final String KEY_OLDEST_TIMESTAMP = "oldestTimestamp";

    /**
     * Thresholds in milliseconds; 12 hours is 43,200,000 and 7 days is 604,800,000.
     */
    public static final long DATA_IS_AVAILABLE_MILLI = AlarmManager.INTERVAL_HALF_DAY; // 12 hours of data
    public static final long ONE_DAY_MILLI = AlarmManager.INTERVAL_DAY; // 1 day of data
    public static final long THREE_DAYS_MILLI = 3 * AlarmManager.INTERVAL_DAY; // 3 days of data
    public static final long GRAPH_FULL_MILLI = 7 * AlarmManager.INTERVAL_DAY; // 7 days of data

    private GraphDataNotifier() { /* this class should never be instantiated */ }

    public static void notify(@NonNull Context context, @NonNull Thermostat thermostat) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_prefs_temp_graph), Context.MODE_PRIVATE);

        final long currentTimeMillis = System.currentTimeMillis();
        final String tableName = thermostat.getDeviceId();
        // Long.MAX_VALUE when nothing has been stored, which makes every age check below false.
        final long oldestTimestamp = getOldestTimestamp(context, tableName);

        // notifications are shown in order, at most one per call
        if (!hasNotifiedDataAvailable(context, tableName)) {
            // Strict comparison: the oldest row must be more than 12 hours old, so exactly 12
            // hours does not yet qualify.
            if (oldestTimestamp < (currentTimeMillis - DATA_IS_AVAILABLE_MILLI)) {
                buildAndShowNotification(context, thermostat, KEY_DATA_AVAILABLE_DISPLAYED);
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the next call already sees the flag.
                sharedPreferences.edit().putBoolean(tableName + KEY_DATA_AVAILABLE_DISPLAYED, true).apply();
                Timber.v("Sending initial data notification for %s", thermostat.getName());
            } else {
                Timber.v("Not time to show %s notification", KEY_DATA_AVAILABLE_DISPLAYED);
            }
        } else if (!hasNotifiedOneDayAvailable(context, tableName)) {
            if (oldestTimestamp < (currentTimeMillis - ONE_DAY_MILLI)) {
                buildAndShowNotification(context, thermostat, KEY_ONE_DAY_AVAILABLE_DISPLAYED);
                sharedPreferences.edit().putBoolean(tableName + KEY_ONE_DAY_AVAILABLE_DISPLAYED, true).apply();
                Timber.v("Sending one day notification for %s", thermostat.getName());
            } else {
                Timber.v("Not time to show %s notification", KEY_ONE_DAY_AVAILABLE_DISPLAYED);
            }
        } else if (!hasNotifiedThreeDaysAvailable(context, tableName)) {
            if (oldestTimestamp < (currentTimeMillis - THREE_DAYS_MILLI)) {
                buildAndShowNotification(context, thermostat, KEY_THREE_DAYS_AVAILABLE_DISPLAYED);
                sharedPreferences.edit().putBoolean(tableName + KEY_THREE_DAYS_AVAILABLE_DISPLAYED, true).apply();
                Timber.v("Sending three day notification for %s", thermostat.getName());
            } else {
                Timber.v("Not time to show %s notification", KEY_THREE_DAYS_AVAILABLE_DISPLAYED);
            }
        } else if (!hasNotifiedGraphFullAvailable(context, tableName)) {
            if (oldestTimestamp < (currentTimeMillis - GRAPH_FULL_MILLI)) {
                buildAndShowNotification(context, thermostat, KEY_GRAPH_FULL_DISPLAYED);
                sharedPreferences.edit().putBoolean(tableName + KEY_GRAPH_FULL_DISPLAYED, true).apply();
                Timber.v("Sending full graph notification for %s", thermostat.getName());
            } else {
                Timber.v("Not time to show %s notification", KEY_GRAPH_FULL_DISPLAYED);
            }
        } else {
            // all notifications have been shown
            Timber.v("No notifications left to show for %s", thermostat.getName());
        }
    }

    /**
     * The four hasNotified methods read the flags that notify sets, defaulting to false for a
     * device never seen.
     */
    public static boolean hasNotifiedDataAvailable(@NonNull Context context, @NonNull String deviceId) {
        return context
                .getSharedPreferences(context.getString(R.string.shared_prefs_temp_graph), Context.MODE_PRIVATE)
                .getBoolean(deviceId + KEY_DATA_AVAILABLE_DISPLAYED, false);
    }

    public static boolean hasNotifiedOneDayAvailable(@NonNull Context context, @NonNull String deviceId) {
        return context
                .getSharedPreferences(context.getString(R.string.shared_prefs_temp_graph), Context.MODE_PRIVATE)
                .getBoolean(deviceId + KEY_ONE_DAY_AVAILABLE_DISPLAYED, false);
    }

    public static boolean hasNotifiedThreeDaysAvailable(@NonNull Context context, @NonNull String deviceId) {
        return context
                .getSharedPreferences(context.getString(R.string.shared_prefs_temp_graph), Context.MODE_PRIVATE)
                .getBoolean(deviceId + KEY_THREE_DAYS_AVAILABLE_DISPLAYED, false);
    }

    public static boolean hasNotifiedGraphFullAvailable(@NonNull Context context, @NonNull String deviceId) {
        return context
                .getSharedPreferences(context.getString(R.string.shared_prefs_temp_graph), Context.MODE_PRIVATE)
                .getBoolean(deviceId + KEY_GRAPH_FULL_DISPLAYED, false);
    }

    /**
     * Lollipop and later get the dedicated status-bar icon; older versions fall back to the
     * launcher icon.
     */
    public static int getNotificationIconResId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_stat_notification;
        } else {
            return R.mipmap.ic_launcher;
        }
    }

    private static void buildAndShowNotification(@NonNull Context context, @NonNull Thermostat thermostat, @NonNull String whichNotification) {
        String notificationText;

        // The data-available key and any unrecognised value share the default text; each text is
        // formatted with the thermostat's name.
        switch (whichNotification) {
            case KEY_ONE_DAY_AVAILABLE_DISPLAYED:
                notificationText = context.getString(R.string.notification_one_day, thermostat.getName());
                break;
            case KEY_THREE_DAYS_AVAILABLE_DISPLAYED:
                notificationText = context.getString(R.string.notification_three_day, thermostat.getName());
                break;
            case KEY_GRAPH_FULL_DISPLAYED:
                notificationText = context.getString(R.string.notification_graph_full, thermostat.getName());
                break;
            case KEY_DATA_AVAILABLE_DISPLAYED:
                // fall through for default
            default:
                notificationText = context.getString(R.string.notification_data_available, thermostat.getName());
                break;
        }

        // Uses the channel that NestService creates on Android 8 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NestService.NOTIFICATION_CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(getNotificationIconResId())
                .setColor(ContextCompat.getColor(context, R.color.card_background))
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(notificationText);

        Intent targetIntent = new Intent(context, TemperatureGraphActivity.class);
        // These extras tell TemperatureGraphActivity which scale to show and which device table to
        // read.
        targetIntent.putExtra(TEMPERATURE_SCALE_KEY, thermostat.getTemperatureScale());
        targetIntent.putExtra(KEY_TABLE_NAME, thermostat.getDeviceId());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The parent activities declared for TemperatureGraphActivity are placed beneath it, so
        // Back from the graph returns through them.
        stackBuilder.addParentStack(TemperatureGraphActivity.class);
        stackBuilder.addNextIntent(targetIntent);

        // Each thermostat has its own request code, so FLAG_UPDATE_CURRENT only refreshes the extras
        // of that thermostat's PendingIntent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(thermostat.getDeviceId().hashCode(),
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id comes from the Thermostat object's hashCode, while the PendingIntent
        // request code comes from the device id string.
        notificationManager.notify(thermostat.hashCode(), builder.build());
    }

    /**
     * True while any one of the four flags is unset; for example, with three shown and graph-full
     * still pending it returns true.
     */
    public static boolean notificationsNeeded(Context context, String deviceId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_prefs_temp_graph), Context.MODE_PRIVATE);
        boolean hasDisplayedAllNotifications =
                        sharedPreferences.getBoolean(deviceId + KEY_DATA_AVAILABLE_DISPLAYED, false)
                        && sharedPreferences.getBoolean(deviceId + KEY_ONE_DAY_AVAILABLE_DISPLAYED, false)
                        && sharedPreferences.getBoolean(deviceId + KEY_THREE_DAYS_AVAILABLE_DISPLAYED, false)
                        && sharedPreferences.getBoolean(deviceId + KEY_GRAPH_FULL_DISPLAYED, false);
        Timber.v("notifications needed: %b",!hasDisplayedAllNotifications);
        return !hasDisplayedAllNotifications;
    }

    /**
     * Must run before notify for the same device, since notify reads only the stored value, not
     * the database.
     */
    public static void setOldestTimestamp(Context context, String deviceId) {
        long timestamp = ThermostatDbHelper.getInstance(context).getOldestTimeStamp(deviceId);

        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_prefs_temp_graph), Context.MODE_PRIVATE);
        String key = deviceId + KEY_OLDEST_TIMESTAMP;

        // A value of 0 or less is not written, so the earlier stored timestamp, or the
        // Long.MAX_VALUE default of getOldestTimestamp, stays in effect.
        if (timestamp > 0) {
            sharedPreferences.edit().putLong(key, timestamp).apply();
        }
    }

    /**
     * Reads only the preference copy written by setOldestTimestamp.
     */
    private static long getOldestTimestamp(Context context, String deviceId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_prefs_temp_graph), Context.MODE_PRIVATE);

        // default to the largest long so that no notification is shown while no oldest
        // timestamp has been stored
        return sharedPreferences.getLong(deviceId + KEY_OLDEST_TIMESTAMP, Long.MAX_VALUE);
    }
}
