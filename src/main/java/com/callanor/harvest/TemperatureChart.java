/*
 * Draws thermostat temperature history from a SQLite table into a hellocharts line chart.
 * generateChart clears the view and applies touch, zoom and scroll settings, then a background
 * task queries the table and builds Line objects. Back on the UI thread, onLinesFinished computes
 * axis ranges, tick labels and viewports from those points. Ambient readings are split into
 * separate lines at each change of HVAC state so each run gets its own colour, and outside
 * readings form one amber line. The x and y bounds found there are kept in fields that
 * setViewportDays later reads, so it places its window from real data only after the lines have
 * loaded.
 */
package com.callanor.harvest;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.callanor.harvest.data.CalendarUtils;
import com.callanor.harvest.data.TemperatureFormatter;
import com.callanor.harvest.data.ThermostatDbHelper;
import com.callanor.harvest.settings.AppSettingsSharedPrefs;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import timber.log.Timber;

public class TemperatureChart implements LinesCreatedListener {

    /**
     * A positive value limits the query to rows in the 36 hours before it; -1, set by the shorter
     * constructor, loads the whole table.
     */
    private long timestamp;
    /**
     * Running bounds over all plotted points, filled in onLinesFinished; the extreme starting
     * values let the first point replace each of them.
     */
    private float yMin = Float.MAX_VALUE;
    private float yMax = -Float.MAX_VALUE;
    private float xMin = Float.MAX_VALUE;
    private float xMax = Float.MIN_VALUE;
    /**
     * Shared across instances and reassigned by each constructor from
     * ThermostatDbHelper.getInstance.
     */
    private static ThermostatDbHelper mDbHelper;
    public static final int DAYS_TO_PERSIST = 8;
    /**
     * Passed to setMaxLabelChars so hellocharts reserves room for axis labels of this many
     * characters.
     */
    private static final int LONGEST_X_AXIS_LABEL_IN_CHARS = 10;
    private static final int LONGEST_Y_AXIS_LABEL_IN_CHARS = 3;
    /**
     * Column lists for Fahrenheit and Celsius tables; createLinesFromDb picks one by
     * temperatureScale and reads the same names back with getColumnIndexOrThrow, so a rename must
     * happen in both places.
     */
    private static final String[] projectionF = {
            "_id",
            "timestamp",
            "hvac_state",
            "ambient_temp_f",
            "outside_temp_f"
    };
    private static String[] projectionC = {
            "_id",
            "timestamp",
            "hvac_state",
            "ambient_temp_c",
            "outside_temp_c"
    };
    private Context context;
    private LineChartView lineChartView;
    private boolean isInteractive;
    /**
     * Only the exact string "F" selects Fahrenheit; any other value, including null, means
     * Celsius.
     */
    private String temperatureScale;
    private String tableName;
    private final SharedPreferences appSettingsSharedPrefs;

    public TemperatureChart(Context context, LineChartView lineChartView, boolean isInteractive,
                            long timestamp, String temperatureScale, String tableName){
        this(context, lineChartView, isInteractive, temperatureScale, tableName);
        this.timestamp = timestamp;
    }

    public TemperatureChart(Context context, LineChartView lineChartView, boolean isInteractive,
                            String temperatureScale, String tableName){
        this.context = context;
        TemperatureChart.mDbHelper = ThermostatDbHelper.getInstance(context);
        this.lineChartView = lineChartView;
        this.timestamp = -1;
        this.isInteractive = isInteractive;
        this.temperatureScale = temperatureScale;
        this.tableName = tableName;
        appSettingsSharedPrefs = context.getSharedPreferences(AppSettingsSharedPrefs.SHARED_PREFS_APP_SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Touch selection shows a toast. With the fit-Y-axis preference on, which is its default, zoom
     * is horizontal only, so the y range set in onLinesFinished stays fixed while zooming.
     */
    private void enableInteractiveSettings() {
        lineChartView.setOnValueTouchListener(new ValueTouchListener());
        lineChartView.setValueSelectionEnabled(true);
        lineChartView.setInteractive(true);
        if (appSettingsSharedPrefs.getBoolean(AppSettingsSharedPrefs.KEY_FIT_Y_AXIS_ZOOM, true)) {
            lineChartView.setZoomType(ZoomType.HORIZONTAL);
        }
        else {
            lineChartView.setZoomType(ZoomType.HORIZONTAL_AND_VERTICAL);
        }
        lineChartView.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
    }

    private void disableInteractiveSettings() {
        lineChartView.setValueSelectionEnabled(false);
        lineChartView.setZoomEnabled(false);
        lineChartView.setContainerScrollEnabled(false, ContainerScrollType.HORIZONTAL);
        lineChartView.setInteractive(false);
    }

    public void generateChart(boolean showProgressDialog) {
        // An empty LineChartData replaces whatever the view showed before, so stale or sample
        // points are not visible while the query runs.
        lineChartView.setLineChartData(new LineChartData());
        // The view's settings change here on the UI thread, not in the background query.
        if (isInteractive){
            enableInteractiveSettings();
        }
        else{
            disableInteractiveSettings();
        }
        // The task runs createLinesFromDb off the UI thread and calls onLinesFinished on the UI
        // thread when done.
        new QueryDatabaseTask(this, showProgressDialog).execute();
    }

    /**
     * Receives the finished lines on the UI thread, gathers every point to find the x and y
     * extremes, then builds the axes and viewports from them.
     */
    @Override
    public void onLinesFinished(List<Line> lines) {
        List<PointValue> yValues = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            yValues.addAll(lines.get(i).getValues());
        }

        LineChartData data = new LineChartData(lines);
        Axis axisX = new Axis()
                .setHasLines(true)
                .setMaxLabelChars(LONGEST_X_AXIS_LABEL_IN_CHARS)
                .setHasTiltedLabels(true)
                .setLineColor(Color.LTGRAY);
        Axis axisY = new Axis()
                .setHasLines(true)
                .setMaxLabelChars(LONGEST_Y_AXIS_LABEL_IN_CHARS)
                .setLineColor(Color.LTGRAY);

        axisX.setTextColor(Color.LTGRAY);
        axisX.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        axisY.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
        axisY.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        float y;
        float x;
        for (int i = 0; i < yValues.size(); i++) {
            y = yValues.get(i).getY();
            x = yValues.get(i).getX();
            if (y < yMin) {
                yMin = y;
            }
            if (y > yMax) {
                yMax = y;
            }
            if (x < xMin) {
                xMin = x;
            }
            if (x > xMax) {
                xMax = x;
            }
        }
        List<AxisValue> yAxisValues = new ArrayList<>();
        // Example: readings from 61.2 to 72 round to 60 and 75, giving ticks at 60, 65, 70 and 75.
        final float yMaxRnd = getNextHighestMultipleOf5(yMax);
        final float yMinRnd = getNextLowestMultipleOf5(yMin);
        // add temperature tick marks for each multiple of 5
        for (float i = yMinRnd; i <= yMaxRnd; i = i + 5) {
            yAxisValues.add(new AxisValue(i).setLabel((int) i + "º"));
        }

        axisY.setValues(yAxisValues);
        List<AxisValue> axisValues = new ArrayList<>();
        String dateLabel;
        // one label every six hours, starting at the beginning of the first day
        for (long i = CalendarUtils.getStartOfDay((long) xMin).getTimeInMillis(); i <= xMax; i = i + 21600000) {
            dateLabel = CalendarUtils.getDayTimeLabel(i);
            axisValues.add(new AxisValue(i).setLabel(dateLabel));
        }
        axisX.setValues(axisValues);
        data.setAxisXBottom(axisX);
        data.setAxisYLeft(axisY);
        lineChartView.setLineChartData(data);

        // The vertical window keeps more than one degree of space beyond the data: a rounded bound
        // more than 1 away is used as is, otherwise it is pushed 2 further. Example: yMax 72
        // rounds to 75, gap 3, top 75; yMax 74.5 rounds to 75, gap 0.5, top 77; yMin 65 stays 65,
        // gap 0, bottom 63.
        Viewport cmv = new Viewport(lineChartView.getMaximumViewport());
        if (yMaxRnd - yMax > 1) {
            cmv.top = yMaxRnd;
        } else {
            cmv.top = yMaxRnd + 2;
        }
        if (yMin - yMinRnd > 1) {
            cmv.bottom = yMinRnd;
        } else {
            cmv.bottom = yMinRnd - 2;
        }
        // The maximum viewport must be set first, because setViewportDays and setViewportMax both
        // derive their windows from it.
        lineChartView.setMaximumViewport(cmv);
        /* animate to one day worth of data on load */
        cmv.left = xMax - 24 * 60 * 60 * 1000;
        lineChartView.setCurrentViewportWithAnimation(cmv);
        // Applies the one-day window through the same public method the activity's range buttons
        // call.
        setViewportDays(1);
    }

    /**
     * Floors to a multiple of 5, moving toward negative infinity: 67.3 becomes 65, 70 stays 70,
     * and -3 becomes -5.
     */
    public static float getNextLowestMultipleOf5(float n) {
        return (float) Math.floor(n / 5) * 5;
    }

    /**
     * Ceils to a multiple of 5: 72 becomes 75, 70 stays 70, and -3 becomes 0.
     */
    public static float getNextHighestMultipleOf5(float n) {
        return (float) Math.ceil(n / 5) * 5;
    }

    /**
     * Runs on the background thread. It reads rows in ascending timestamp order and returns the
     * ambient lines, one per run of HVAC state, followed by one outside-temperature line. It
     * returns an empty list if the query throws or finds no rows.
     */
    private List<Line> createLinesFromDb() {
        final SQLiteDatabase db = mDbHelper.getReadableDatabase();

        Cursor c;

        String[] projection;
        if("F".equals(temperatureScale)) {
            projection = TemperatureChart.projectionF;
        } else {
            projection = TemperatureChart.projectionC;
        }
        String selection = null;
        if (timestamp > 0){
            // one and a half days before the given timestamp
            String minDateTime = String.valueOf(timestamp - 129600000L);
            // Example: a timestamp of 1,000,000,000,000 selects rows with timestamp above
            // 999,870,400,000.
            selection = "timestamp" +
                    " > " + minDateTime;
        }


        try {
            // The table name is wrapped in single quotes with each embedded quote doubled; SQLite
            // accepts such a string where a table name is expected, so names holding spaces or
            // quotes still resolve.
            c = db.query(
                    "'" + tableName.replace("'", "''") + "'",
                    projection,                                 // The array of columns to return (pass null to get all)
                    selection,                                  // The columns for the WHERE clause
                    null,                                       // The values for the WHERE clause
                    null,                                       // don't group the rows
                    null,                                       // don't filter by row groups
                    "timestamp ASC"                             // The sort order
            );
        } catch (Exception e) {
            // Any failure, such as a missing table, yields no lines instead of an exception on the
            // background thread.
            Timber.e(e, "Error querying table: %s", tableName);
            return new ArrayList<>();
        }

        List<Line> lines = new ArrayList<>();
        // An empty result closes the cursor and returns no lines at all, not even an empty outside
        // line.
        if (!c.moveToFirst()) {
            Timber.e("No data found to graph");
            c.close();
            return lines;
        }

        PointValue newPoint;
        List<PointValue> outsideTempXYValues = new ArrayList<>();
        List<PointValue> ambientTempXYValues = new ArrayList<>();
        // The sentinel y of Float.MIN_VALUE will in practice differ from the first reading, so the
        // first row starts the ambient line.
        PointValue prevPoint = new PointValue(Float.MIN_VALUE, Float.MIN_VALUE);
        long ambientTime;
        int timestampCol = c.getColumnIndexOrThrow("timestamp");
        int hvacStateCol = c.getColumnIndexOrThrow("hvac_state");
        int ambientTempCol;
        long ambientTemp;
        int outsideTempCol;
        float ambientTempC;
        // After the loop this holds the last row's state, which colours the final ambient line.
        String hvacState = "off";

        // The branches differ only in column names and in how temperatures are read: Fahrenheit
        // values come back as whole numbers through getLong, Celsius values as floats.
        if ("F".equals(temperatureScale)) {
            String prevHvacState = "off";
            ambientTempCol = c.getColumnIndexOrThrow("ambient_temp_f");
            outsideTempCol = c.getColumnIndexOrThrow("outside_temp_f");
            do {
                ambientTime = c.getLong(timestampCol);
                if (c.isNull(hvacStateCol)) {
                    hvacState = "off";
                } else {
                    hvacState = c.getString(hvacStateCol);
                }
                ambientTemp = c.getLong(ambientTempCol);
                // A null outside temperature adds no outside point, but the row still feeds the
                // ambient line.
                if (!c.isNull(outsideTempCol)) {
                    long outsideTemp = c.getLong(outsideTempCol);
                    outsideTempXYValues.add(new PointValue(ambientTime, outsideTemp));
                }
                newPoint = new PointValue(ambientTime, ambientTemp);
                // filterAmbientTemp may close the current run into lines and hand back a fresh
                // list, so its return value must replace the local one.
                ambientTempXYValues = filterAmbientTemp(prevPoint, newPoint, ambientTempXYValues,
                        lines, prevHvacState, hvacState);
                prevPoint = newPoint;
                prevHvacState = hvacState;
            } while (c.moveToNext());
        } else {
            String prevHvacState = "off";
            ambientTempCol = c.getColumnIndexOrThrow("ambient_temp_c");
            outsideTempCol = c.getColumnIndexOrThrow("outside_temp_c");
            do {
                ambientTime = c.getLong(timestampCol);
                if (c.isNull(hvacStateCol)) {
                    hvacState = "off";
                } else {
                    hvacState = c.getString(hvacStateCol);
                }
                ambientTempC = c.getFloat(ambientTempCol);
                if (!c.isNull(outsideTempCol)) {
                    float outsideTemp = c.getFloat(outsideTempCol);
                    outsideTempXYValues.add(new PointValue(ambientTime, outsideTemp));
                }
                newPoint = new PointValue(ambientTime, ambientTempC);
                ambientTempXYValues = filterAmbientTemp(prevPoint, newPoint, ambientTempXYValues,
                        lines, prevHvacState, hvacState);
                prevPoint = newPoint;
                prevHvacState = hvacState;
            } while (c.moveToNext());
        }

        c.close();
        // A run of unchanged readings leaves its last row unadded; appending prevPoint extends the
        // final line to the newest timestamp unless that point is already its last.
        if (!ambientTempXYValues.isEmpty() && !prevPoint.equals(ambientTempXYValues.get(ambientTempXYValues.size() - 1))) {
            ambientTempXYValues.add(prevPoint);
        }

        // The last run is coloured by the final row's HVAC state and added after any runs closed
        // in the loop, so lines hold ambient runs in time order, then the outside line.
        Line ambientTempLine = new Line(ambientTempXYValues);
        setCommonLineProperties(ambientTempLine);
        setAmbientTempLineColor(ambientTempLine, hvacState);
        lines.add(ambientTempLine);

        Line outsideTempLine = new Line(outsideTempXYValues).setColor(ContextCompat.getColor(context, R.color.amber))
                .setShape(ValueShape.SQUARE);
        setCommonLineProperties(outsideTempLine);
        lines.add(outsideTempLine);

        return lines;
    }

    private void setCommonLineProperties(Line line) {
        line.setHasLabels(false)
                .setHasLabelsOnlyForSelected(true)
                .setPointRadius(3);
        // Cubic smoothing follows the smooth-lines preference, which defaults to on.
        line.setCubic(appSettingsSharedPrefs.getBoolean(AppSettingsSharedPrefs.KEY_SMOOTH_LINES, true));
    }

    /**
     * Drops repeated readings: a point is kept only when its temperature differs from the previous
     * row or the HVAC state changed. On a change the current run becomes a line coloured by the
     * previous state, and the new point both ends that run and starts the next, so the coloured
     * segments meet. Example: rows 70 off, 70 off, 71 heating give a green line through 70 and 71,
     * and a new list starting at 71.
     */
    private List<PointValue> filterAmbientTemp(PointValue prevPoint, PointValue newPoint,
                                               List<PointValue> yValues, List<Line> lines,
                                               String prevHvacState, String hvacState) {
        boolean hvacStateChanged = !prevHvacState.equals(hvacState);

        // only add the point if the y value or hvac state has changed
        if (prevPoint.getY() != newPoint.getY() || hvacStateChanged) {
            yValues.add(newPoint);

            if (hvacStateChanged) {
                Line line = new Line(yValues);
                setCommonLineProperties(line);
                setAmbientTempLineColor(line, prevHvacState);

                lines.add(line);
                Timber.v("Adding ambient temp line for %s" , prevHvacState);

                yValues = new ArrayList<>();
                yValues.add(newPoint);
            }
        }

        return yValues;
    }

    /**
     * Cooling and heating get their own colours; every other state, including off, is drawn green.
     */
    private void setAmbientTempLineColor(Line line, String hvacState) {
        if ("cooling".equals(hvacState)) {
            line.setColor(ContextCompat.getColor(context, R.color.cool));
        } else if ("heating".equals(hvacState)) {
            line.setColor(ContextCompat.getColor(context, R.color.heat));
        } else {
            line.setColor(ContextCompat.getColor(context, R.color.leaf_green));
        }
    }

    /**
     * Shows the given number of days up to the newest point, keeping the top, bottom and right
     * edges of the maximum viewport. The 24L keeps the product in long; in int it would overflow
     * for spans of more than 24 days. Example: 3 days sets left to 259,200,000 ms before xMax.
     */
    public void setViewportDays(int days) {
        Viewport cmv = new Viewport(lineChartView.getMaximumViewport());
        cmv.left = xMax - (days * 24L * 60 * 60 * 1000);
        lineChartView.setCurrentViewportWithAnimation(cmv);
    }

    public void setViewportMax() {
        lineChartView.setCurrentViewportWithAnimation(lineChartView.getMaximumViewport());
    }

    /**
     * Shows the touched point's temperature and date-time in a toast.
     */
    private class ValueTouchListener implements LineChartOnValueSelectListener {
        String toastText;
        Toast mDateTimeToast;

        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
            Calendar calendar = Calendar.getInstance();
            // The x value is epoch milliseconds, as stored in the timestamp column.
            calendar.setTimeInMillis((long) value.getX());
            Date date = calendar.getTime();
            // Cancelling the previous toast makes rapid taps replace the message instead of
            // queueing several.
            if (mDateTimeToast != null) {
                mDateTimeToast.cancel();
            }

            String temperature;
            if ("F".equals(temperatureScale)) {
                temperature = TemperatureFormatter.getTemperatureF(value.getY());
            }
            else {
                temperature = TemperatureFormatter.getTemperatureC(value.getY());
            }
            toastText = context.getResources().getString(R.string.temp_toast,
                    temperature,
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date));
            mDateTimeToast = Toast.makeText(context, toastText, Toast.LENGTH_SHORT);
            mDateTimeToast.show();

            Timber.d("point touched: %s", value.toString());
        }

        @Override
        public void onValueDeselected() {
        }
    }

    /**
     * Wraps createLinesFromDb in an AsyncTask; when requested, a non-cancelable progress dialog
     * stays up until the lines are drawn.
     */
    private class QueryDatabaseTask extends AsyncTask<Void, List<Line>, List<Line>> {
        private LinesCreatedListener linesCreatedListener;
        private boolean showProgressDialog;
        private ProgressDialog progress;

        public QueryDatabaseTask(LinesCreatedListener linesCreatedListener, boolean showProgressDialog) {
            this.linesCreatedListener = linesCreatedListener;
            // The dialog is built on the constructing thread, which generateChart makes the UI
            // thread, even when it will not be shown.
            this.progress = new ProgressDialog(context);
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgressDialog) {
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.setTitle(context.getString(R.string.loading_title));
                progress.setMessage(context.getString(R.string.graph_loading_message));
                progress.show();
            }
        }

        @Override
        protected List<Line> doInBackground(Void... voids) {
            Timber.d("performing database query and building lines...");
            return createLinesFromDb();
        }

        @Override
        protected void onPostExecute(List<Line> lines) {
            // The chart is built before the dialog is dismissed, so the dialog stays up until the
            // lines are set on the view.
            linesCreatedListener.onLinesFinished(lines);
            if (showProgressDialog) {
                progress.dismiss();
            }
        }
    }
}
