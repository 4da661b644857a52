/*
 * Drives TemperatureGraphActivity under Robolectric: rows are written into a thermostat's SQLite
 * table, the activity is opened with the table name and scale extras, and the LineChartView's
 * lines, axes, viewport and zoom are read back. Each test fills its table with insert, then calls
 * open. open holds back the activity's AsyncTask query, checks the chart's setup, runs the query,
 * waits for the data and lets animations end. App settings are written before open so the activity
 * sees them when it is created. Times are epoch milliseconds counted from start.
 */
package com.callanor.harvest;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.callanor.harvest.data.ThermostatDbHelper;
import com.callanor.harvest.settings.AppSettingsSharedPrefs;
import com.caltanix.sdk.Thermostat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import static com.callanor.harvest.RecordingTest.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The temperature graph, opened as the history notification opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {
    /**
     * DAY is 86,400,000 ms, so HOUR is 3,600,000 ms.
     */
    private static final long HOUR = DAY / 24;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so start is four days before that test began; 17
     * rows six hours apart end exactly 96 hours after it.
     */
    private final long start = System.currentTimeMillis() - 4 * DAY;

    @Before
    public void setUp() throws Exception {
        StandIns.reset();
    }

    @Test
    public void ambientSegmentsByStateOutsideLineTicksAndDays() throws Exception {
        // States are picked by i * 7 / 17: i 0–4 give "off", 5–12 "heating" and 13–16 "cooling".
        // That makes three runs, one per state, matching the three ambient colours asserted below.
        String[] states = {"off", "off", "heating", "heating", "heating", "cooling", "cooling"};
        for (int i = 0; i < 17; i++) {
            // Ambient cycles from 66 to 74 through i % 9; outside is 50 + i on even i only (nine
            // values, 50 to 66) and SQL NULL on odd i.
            insert("graph_f", start + i * 6 * HOUR, states[i * states.length / 17], 66 + i % 9, i % 2 == 0 ? 50 + i : null);
        }
        // Three notifier passes run over this table before the graph opens.
        GraphTest.this.notify("graph_f", 3);
        TemperatureGraphActivity activity = open("graph_f", "F");
        LineChartView chart = (LineChartView) activity.findViewById(R.id.temperatureChart);

        List<Integer> colors = new ArrayList<>();
        for (Line line : chart.getLineChartData().getLines()) {
            colors.add(line.getColor());
            assertTrue(line.isCubic());
        }
        // Order expected: the off, heating and cooling ambient runs in leaf green, heat and cool,
        // then the outside line in amber.
        assertEquals(colors(R.color.leaf_green, R.color.heat, R.color.cool, R.color.amber), colors);
        // The outside line keeps only the nine even-indexed readings; the NULL rows add no points.
        assertEquals(9, chart.getLineChartData().getLines().get(3).getValues().size());
        // Five-degree labels from 50 to 75 cover the low of 50 (outside) and the high of 74
        // (ambient).
        assertEquals("[50º, 55º, 60º, 65º, 70º, 75º]", labels(chart.getLineChartData().getAxisYLeft().getValues()));
        List<AxisValue> x = chart.getLineChartData().getAxisXBottom().getValues();
        for (int i = 0; i < x.size(); i++) {
            // Labels end in 00:00, 06:00, 12:00, 18:00 in turn: for i = 5, i % 4 * 6 is 6, so the
            // sixth label ends " 06:00".
            assertTrue(new String(x.get(i).getLabelAsChars()).endsWith(String.format(" %02d:00", i % 4 * 6)));
        }
        // With default preferences zoom is horizontal only; the next test turns fit-Y-axis off and
        // gets both axes.
        assertEquals(ZoomType.HORIZONTAL, chart.getZoomType());

        // Four days of rows show the three range toggles; the two-hour table of the next test
        // hides them.
        for (int id : new int[]{R.id.toggle_one_day_data, R.id.toggle_three_days_data, R.id.toggle_all_data}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // Viewport fields are floats, and near current epoch milliseconds one float step is about
        // 131 seconds, so the 300,000 ms tolerance absorbs the rounding.
        float newest = start + 16 * 6 * HOUR;
        // The graph opens on the last day, so the left edge is one day before the newest reading.
        assertEquals(newest - DAY, chart.getCurrentViewport().left, 300000);
        activity.findViewById(R.id.toggle_three_days_data).performClick();
        // Toggles animate the viewport; two idle seconds let the move finish before the edge is
        // read.
        animate();
        assertEquals(newest - 3 * DAY, chart.getCurrentViewport().left, 300000);
        activity.findViewById(R.id.toggle_all_data).performClick();
        animate();
        // Showing all data makes the current viewport equal the maximum one.
        assertEquals(chart.getMaximumViewport(), chart.getCurrentViewport());
    }

    @Test
    public void fallingReadingsGetTheirOwnRangeAndTheSettingsApply() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Three hourly readings of 72, 71 and 70, all "off", with no outside values.
            insert("falling", start + i * HOUR, "off", 72 - i, null);
        }
        // Written before open so the activity reads both settings at creation.
        app.getSharedPreferences(AppSettingsSharedPrefs.SHARED_PREFS_APP_SETTINGS, Context.MODE_PRIVATE).edit()
                .putBoolean(AppSettingsSharedPrefs.KEY_SMOOTH_LINES, false)
                .putBoolean(AppSettingsSharedPrefs.KEY_FIT_Y_AXIS_ZOOM, false).apply();
        TemperatureGraphActivity activity = open("falling", "F");
        LineChartView chart = (LineChartView) activity.findViewById(R.id.temperatureChart);
        Viewport range = chart.getMaximumViewport();
        // For readings of 70 to 72 the range runs from 75 down to 68, and only 70 and 75 of the
        // five-degree labels fall inside it.
        assertEquals("75.0 68.0", range.top + " " + range.bottom);
        assertEquals("[70º, 75º]", labels(chart.getLineChartData().getAxisYLeft().getValues()));
        assertFalse(chart.getLineChartData().getLines().get(0).isCubic());
        assertEquals(ZoomType.HORIZONTAL_AND_VERTICAL, chart.getZoomType());
        assertEquals(View.GONE, activity.findViewById(R.id.toggle_one_day_data).getVisibility());
    }

    @Test
    public void aFreezingTableTopsAtZeroAndATappedPointToastsItsTemperature() throws Exception {
        // The same values go into both scales' columns, so the Celsius graph reads -2.5 inside and
        // -9.5 outside.
        insert("graph_c", start, "heating", -2.5f, -9.5f);
        LineChartView chart = (LineChartView) open("graph_c", "C").findViewById(R.id.temperatureChart);
        // With every reading below freezing, the top of the range stays at 0.
        assertEquals(0, chart.getMaximumViewport().top, 0);
        Line ambient = chart.getLineChartData().getLines().get(0);
        chart.getOnValueTouchListener().onValueSelected(0, 0, ambient.getValues().get(0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("-2.5º at "));
    }

    @Test
    public void theLegendShowsOnTheFirstTwoVisitsAndFromTheMenu() throws Exception {
        insert("graph_f", start, "off", 70, null);
        for (int visit = 1; visit <= 3; visit++) {
            TemperatureGraphActivity activity = open("graph_f", "F");
            // The legend dialog appears by itself on visits 1 and 2 only; on visit 3 it comes from
            // the legend menu item.
            assertEquals(visit <= 2, ShadowDialog.getLatestDialog() instanceof AlertDialog);
            // Clearing the recorded dialog makes each check see only that visit's dialog.
            ShadowDialog.reset();
            if (visit == 3) {
                shadowOf(activity).clickMenuItem(R.id.legend);
                assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
            }
        }
    }

    @Test
    public void noTableNameOrNoRowsDrawsNothing() throws Exception {
        // This intent has a scale but no table name, and the chart ends with no lines.
        Intent noTable = new Intent(app, TemperatureGraphActivity.class).putExtra(Constants.TEMPERATURE_SCALE_KEY, "F");
        TemperatureGraphActivity activity = Robolectric.buildActivity(TemperatureGraphActivity.class, noTable).setup().get();
        assertTrue(((LineChartView) activity.findViewById(R.id.temperatureChart)).getLineChartData().getLines().isEmpty());
        ThermostatDbHelper helper = ThermostatDbHelper.getInstance(app);
        // A table that exists but holds no rows also draws nothing.
        helper.createTableIfNotExist(helper.getWritableDatabase(), "empty");
        LineChartView chart = (LineChartView) open("empty", "F").findViewById(R.id.temperatureChart);
        assertTrue(chart.getLineChartData().getLines().isEmpty());
    }

    private TemperatureGraphActivity open(String table, String scale) throws Exception {
        Intent intent = new Intent(app, TemperatureGraphActivity.class)
                .putExtra(Constants.TEMPERATURE_SCALE_KEY, scale)
                .putExtra(Constants.KEY_TABLE_NAME, table);
        List<Runnable> queries = new ArrayList<>();
        // Queues the activity's AsyncTask work in queries instead of running it.
        ShadowPausedAsyncTask.overrideExecutor(queries::add);
        TemperatureGraphActivity activity = Robolectric.buildActivity(TemperatureGraphActivity.class, intent).setup().get();
        LineChartView chart = (LineChartView) activity.findViewById(R.id.temperatureChart);
        // The view's settings are made on the UI thread, before the query runs.
        assertTrue(chart.isValueSelectionEnabled());
        // Runs the held queries on the test thread, in queue order.
        queries.forEach(Runnable::run);
        // The test treats a non-null left Y axis as the sign that the queried data reached the
        // chart.
        StandIns.waitFor(() -> chart.getLineChartData().getAxisYLeft() != null);
        animate();
        return activity;
    }

    private void animate() {
        // Moves the paused main looper's clock two seconds ahead, running each task due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * The history notifications, as the service's passes give them.
     */
    private void notify(String table, int passes) {
        // device_id and name both equal the table name and the scale is F, so the notifier works
        // on the table the test filled.
        Thermostat thermostat = StandIns.model(Thermostat.class, "device_id", table, "name", table, "temperature_scale", "F");
        for (int i = 0; i < passes; i++) {
            // Each pass sets the oldest timestamp before it notifies.
            GraphDataNotifier.setOldestTimestamp(app, table);
            GraphDataNotifier.notify(app, thermostat);
        }
    }

    private void insert(String table, long timestamp, String state, float ambient, Number outside) {
        SQLiteDatabase db = ThermostatDbHelper.getInstance(app).getWritableDatabase();
        // Creates the table on first use, so no separate setup is needed.
        ThermostatDbHelper.getInstance(app).createTableIfNotExist(db, table);
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("hvac_state", state);
        // The same number goes to the Fahrenheit and Celsius columns, so either scale reads the
        // given value.
        values.put("ambient_temp_f", ambient);
        values.put("ambient_temp_c", ambient);
        // A null outside value becomes SQL NULL in both outside columns.
        values.put("outside_temp_f", outside == null ? null : outside.floatValue());
        values.put("outside_temp_c", outside == null ? null : outside.floatValue());
        // SQLite accepts the single-quoted name as the table identifier.
        db.insert("'" + table + "'", null, values);
    }

    private List<Integer> colors(int... ids) {
        List<Integer> colors = new ArrayList<>();
        for (int id : ids) {
            // Resolves each colour resource to the int Line.getColor returns, in argument order.
            colors.add(ContextCompat.getColor(app, id));
        }
        return colors;
    }

    private static String labels(List<AxisValue> values) {
        List<String> labels = new ArrayList<>();
        for (AxisValue value : values) {
            labels.add(new String(value.getLabelAsChars()));
        }
        // List.toString gives the "[50º, 55º]" form the assertions compare.
        return labels.toString();
    }
}
