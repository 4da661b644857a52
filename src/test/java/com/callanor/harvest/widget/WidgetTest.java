package com.callanor.harvest.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callanor.harvest.MainActivity;
import com.callanor.harvest.NestService;
import com.callanor.harvest.R;
import com.callanor.harvest.Settings;
import com.callanor.harvest.StandIns;
import com.callanor.harvest.StoreActivity;
import com.callanor.harvest.data.InAppBillingTracker;
import com.caltanix.sdk.Callback;
import com.caltanix.sdk.NestAPI;
import com.caltanix.sdk.NestException;
import com.caltanix.sdk.Structure;
import com.caltanix.sdk.Thermostat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static com.callanor.harvest.data.InAppBillingTracker.OwnershipStatus.OWNED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget, played as the widget host plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * A device id from the seed data; it is the thermostat at list position 3, named Living Room.
     */
    private static final String LIVING_ROOM = "peyiJNo0IldT2YlIVtYaGQ";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private final SharedPreferences mapping = app.getSharedPreferences(app.getString(R.string.shared_prefs_widget_id), Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        StandIns.reset();
        Settings.saveAuthToken(app, StandIns.token());
        // Each update then builds a new view, so getViewFor shows the latest content.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
    }

    @Test
    public void aBoughtWidgetIsConfiguredForOneThermostat() throws Exception {
        int widgetId = shadowOf(widgets).createWidget(WidgetActivity.class, R.layout.widget_1x1);
        // Adding a widget starts NestService.
        assertEquals(NestService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Without ownership, picking shows a dialog; its positive button opens the store and
        // finishes the screen.
        ConfigureActivity notBought = pick(widgetId, 3).get();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StoreActivity.class.getName(), shadowOf(notBought).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notBought.isFinishing());
        ShadowDialog.reset();
        ConfigureActivity backedOut = pick(widgetId, 3).get();
        // Cancelling the dialog also finishes the screen, and neither path writes a mapping.
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backedOut.isFinishing());
        assertEquals(0, mapping.getAll().size());

        // Begins behind the purchase check: sets the ownership that a verified purchase would give.
        InAppBillingTracker.setSkuStatusSharedPrefs(app, "com.callanor.harvest.widget_thermostat_1x1", OWNED);
        ActivityController<ConfigureActivity> picked = pick(widgetId, 3);
        ConfigureActivity configure = picked.get();
        // Once owned, the result carries the widget id, both mapping entries are written, and the
        // widget shows the thermostat's target.
        assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(LIVING_ROOM, mapping.getString(String.valueOf(widgetId), null));
        assertEquals(widgetId, mapping.getInt(LIVING_ROOM, 0));
        assertEquals("72", target(widgetId));

        // Once closed, the screen no longer rebuilds its list on a structure update.
        ListView list = (ListView) picked.pause().stop().destroy().get().findViewById(R.id.thermostat_list);
        // Kept so the test can check by identity that the closed screen's adapter is never
        // replaced.
        Object shown = list.getAdapter();
        // Both changes go through the SDK's shared session. The Callback does nothing, because the
        // wait below checks the outcome on the widget itself.
        NestAPI.getInstance().getStructureSetter().setAway(StandIns.HOME, "away");
        NestAPI.getInstance().getThermostatSetter().setTargetTemperatureF(LIVING_ROOM, 75, new Callback() {
            public void onSuccess() {}

            public void onFailure(NestException e) {}
        });
        // After NestService is started, the test waits until the widget shows 75.
        ServiceController<NestService> service = Robolectric.buildService(NestService.class).create().startCommand(0, 1);
        StandIns.waitFor(() -> "75".equals(target(widgetId)));
        service.destroy();
        assertSame(shown, list.getAdapter());

        int second = shadowOf(widgets).createWidget(WidgetActivity.class, R.layout.widget_1x1);
        // A second widget for the same thermostat is refused: the screen finishes, toasts the
        // duplicate error and maps nothing.
        assertTrue(pick(second, 3).get().isFinishing());
        assertEquals(app.getString(R.string.duplicate_widget_error, "Living Room"), ShadowToast.getTextOfLatestToast());
        assertFalse(mapping.contains(String.valueOf(second)));
        // Without a widget id extra, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(ConfigureActivity.class).setup().get().isFinishing());
    }

    @Test
    public void theWidgetShowsTheModeTheTemperaturesAndTheLeaf() throws Exception {
        // Gets the thermostats as the app's saved token sees them.
        List<Thermostat> thermostats = StandIns.thermostats(StandIns.signedIn(app, Settings.loadAuthToken(app)));
        long now = System.currentTimeMillis();
        Structure home = StandIns.model(Structure.class, "postal_code", "94043");
        // A peak period from an hour ago to an hour ahead, so now lies inside it.
        Structure rushHour = StandIns.model(Structure.class, "peak_period_start_time", time(now - 3600000),
                "peak_period_end_time", time(now + 3600000));
        List<String> shown = new ArrayList<>();
        int widgetId = 0;
        for (Thermostat thermostat : thermostats) {
            widgetId = shadowOf(widgets).createWidget(WidgetActivity.class, R.layout.widget_1x1);
            // Only the device-to-widget entry is written before the update.
            mapping.edit().putInt(thermostat.getDeviceId(), widgetId).apply();
            // The first three thermostats get a structure with just a postal code; the rest get
            // the one in its peak period.
            WidgetUpdater.updateWidget(app, thermostat, thermostats.indexOf(thermostat) < 3 ? home : rushHour);
            View view = shadowOf(widgets).getViewFor(widgetId);
            ImageView leaf = (ImageView) view.findViewById(R.id.leafImageView);
            shown.add(text(view, R.id.targetTemperatureView) + " " + text(view, R.id.ambientTemperatureView) + " "
                    + resource(shadowOf(view.getBackground()).getCreatedFromResId()) + " "
                    + (leaf.getVisibility() == View.VISIBLE ? resource(shadowOf(leaf.getDrawable()).getCreatedFromResId()) : "no-leaf"));
        }
        // Each entry lists the target, the ambient temperature, the background drawable, and the
        // leaf drawable or no-leaf; 23^.5 is 23 followed by a raised .5.
        assertEquals("[19^.0 • 23^.0 23^.5 widget_background_thermostat_cool no-leaf, "
                + "OFF 16^.0 widget_background_thermostat_off no-leaf, "
                + "ECO 66 widget_background_thermostat_off widget_leaf_drawable, "
                + "72 69 widget_background_thermostat_heat widget_rush_drawable]", shown.toString());

        // widgetId is left at the last thermostat's widget, the one showing 72.
        View living = shadowOf(widgets).getViewFor(widgetId);
        // Tapping the widget starts MainActivity.
        living.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // An options change redraws the same widget with the same target.
        new WidgetActivity().onAppWidgetOptionsChanged(app, widgets, widgetId, new Bundle());
        assertEquals("72", text(shadowOf(widgets).getViewFor(widgetId), R.id.targetTemperatureView));
        mapping.edit().putString(String.valueOf(widgetId), LIVING_ROOM).apply();
        new WidgetActivity().onDeleted(app, new int[]{widgetId});
        // Deleting the widget removes both directions of the mapping.
        assertFalse(mapping.contains(LIVING_ROOM) || mapping.contains(String.valueOf(widgetId)));
    }

    /**
     * ConfigureActivity as the host opens it, once it lists the thermostats: the one at the
     * position picked.
     */
    private ActivityController<ConfigureActivity> pick(int widgetId, int position) throws Exception {
        // The widget id extra is what the host passes.
        Intent intent = new Intent(app, ConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<ConfigureActivity> configure = Robolectric.buildActivity(ConfigureActivity.class, intent).setup();
        ListView list = (ListView) configure.get().findViewById(R.id.thermostat_list);
        // The click waits until the list has an adapter.
        StandIns.waitFor(() -> list.getAdapter() != null);
        shadowOf(list).performItemClick(position);
        return configure;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String target(int widgetId) {
        // Returns the target as plain text, with the superscript marks dropped.
        return text(shadowOf(widgets).getViewFor(widgetId), R.id.targetTemperatureView).replace("^", "");
    }

    /**
     * The view's text, with ^ before each superscripted part.
     */
    private static String text(View view, int id) {
        CharSequence text = ((TextView) view.findViewById(id)).getText();
        StringBuilder marked = new StringBuilder(text);
        if (text instanceof Spanned) {
            SuperscriptSpan[] spans = ((Spanned) text).getSpans(0, text.length(), SuperscriptSpan.class);
            // Marks are inserted from the last span back, so earlier start offsets stay valid:
            // 23.5 with a span at 2 becomes 23^.5.
            for (int i = spans.length - 1; i >= 0; i--) {
                marked.insert(((Spanned) text).getSpanStart(spans[i]), '^');
            }
        }
        return marked.toString();
    }

    private String resource(int id) {
        // Returns the entry name of a drawable, as in widget_leaf_drawable.
        return app.getResources().getResourceEntryName(id);
    }

    private static String time(long millis) {
        // Formats in UTC with a literal Z and milliseconds, the form the structure's peak period
        // fields are given in here.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }
}
