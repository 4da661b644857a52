/*
 * Robolectric test that seeds history rows of different ages for two thermostats, starts
 * NestService, then runs its thermostat pass four more times. It checks that the history milestone
 * notifications come one per pass for each thermostat, in ascending order and never twice.
 * Notifications are cleared before each pass, so each pass's new ones are gathered apart, and
 * historyNotifications filters them by title and checks which table and scale each opens.
 */
package com.callanor.harvest;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.NestAPI;
import com.caltanix.sdk.Thermostat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static com.callanor.harvest.Constants.KEY_DB_OUTSIDE_WEATHER_LAST_FETCHED_TIMESTAMP;
import static com.callanor.harvest.RecordingTest.BEDROOM;
import static com.callanor.harvest.RecordingTest.DAY;
import static com.callanor.harvest.RecordingTest.LIVING_ROOM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NestService's passes tell of the history as it grows.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphDataNotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Set by historyNotifications to the last matching notification it saw, so the loop can
     * inspect one from the previous pass.
     */
    private Notification lastTold;

    @Test
    public void milestonesAreToldInOrderOnePerPassOncePerThermostat() throws Exception {
        StandIns.reset();
        Settings.saveAuthToken(app, StandIns.token());
        long now = System.currentTimeMillis();
        RecordingTest.weatherPrefs(app).edit().putLong(KEY_DB_OUTSIDE_WEATHER_LAST_FETCHED_TIMESTAMP, now).apply();
        // Living Room's seeded row is a week and a minute old and Bedroom's half a day and an
        // hour, so Living Room can reach each milestone up to a week while Bedroom stops at 12
        // hours, as the final assertions expect.
        RecordingTest.insert(app, LIVING_ROOM, now - 7 * DAY - 60000);
        RecordingTest.insert(app, BEDROOM, now - DAY / 2 - 3600000);

        ServiceController<NestService> service = RecordingTest.start(app);
        // Two rows per table means one row more than was seeded.
        StandIns.waitFor(() -> RecordingTest.rows(LIVING_ROOM, null) == 2 && RecordingTest.rows(BEDROOM, null) == 2);
        List<Thermostat> thermostats = StandIns.thermostats(NestAPI.getInstance());
        List<String> told = historyNotifications();
        // With the first pass from start-up there are five passes; Living Room's four milestones
        // need four of them, so a repeat in the last pass would show up as an extra entry in told.
        for (int pass = 2; pass <= 5; pass++) {
            // Captured before cancelAll, so at pass 5 it holds the last notification found in pass
            // 4.
            Notification last = lastTold;
            notificationManager.cancelAll();
            // Runs one more pass with the thermostat list from the first.
            service.get().onThermostatsStructureAssigned(thermostats);
            told.addAll(historyNotifications());
            if (pass == 5) {
                assertEquals(NestService.NOTIFICATION_CHANNEL_ID, last.getChannelId());
                // The content intent carries a back stack: MainActivity at the bottom, the graph
                // activity above it.
                Intent[] stack = shadowOf(last.contentIntent).getSavedIntents();
                assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
                assertEquals(TemperatureGraphActivity.class.getName(), stack[1].getComponent().getClassName());
            }
        }
        // Bedroom's single milestone is removed on its own, so its place among Living Room's does
        // not matter; a second copy would stay in the list and fail the equality below.
        assertTrue(told.remove("12 hours of history are ready for Bedroom."));
        assertEquals("[12 hours of history are ready for Living Room., "
                + "A full day of history is ready for Living Room., "
                + "Three days of history are ready for Living Room., "
                + "A whole week of history is ready for Living Room.]", told.toString());
        service.destroy();
    }

    private List<String> historyNotifications() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            if (app.getString(R.string.notification_title).equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                String text = notification.extras.getString(Notification.EXTRA_TEXT);
                texts.add(text);
                // Each thermostat's notification opens its own table and scale.
                Intent graph = shadowOf(notification.contentIntent).getSavedIntents()[1];
                // Table name and scale are joined and compared with one expected string, such as
                // the Bedroom table name followed by "C".
                assertEquals(text.endsWith("Bedroom.") ? BEDROOM + "C" : LIVING_ROOM + "F",
                        graph.getStringExtra(Constants.KEY_TABLE_NAME) + graph.getStringExtra(Constants.TEMPERATURE_SCALE_KEY));
                lastTold = notification;
            }
        }
        return texts;
    }
}
