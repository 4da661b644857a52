package com.callanor.harvest.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.callanor.harvest.MainActivity;
import com.callanor.harvest.R;
import com.callanor.harvest.data.NestUtils;
import com.callanor.harvest.data.TemperatureFormatter;
import com.caltanix.sdk.Structure;
import com.caltanix.sdk.Thermostat;

import timber.log.Timber;

public final class WidgetUpdater {

    private WidgetUpdater() {}

    /**
     * Updates a widget on the home screen with thermostat data, structure data and the current state
     * of rush hour.
     *
     * @param context the context
     * @param thermostatData the thermostat data that matches the widgetId
     * @param structure the structure used to check rush hour
     */
    public static void updateWidget(Context context, Thermostat thermostatData, Structure structure) {
        Timber.d("updateWidget() %s", thermostatData.getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.shared_prefs_widget_id), Context.MODE_PRIVATE);
        // The widget ID is stored under the thermostat's device ID. A default of 0 means no widget
        // is bound, so nothing is drawn.
        int widgetId = prefs.getInt(thermostatData.getDeviceId(), 0);
        if (widgetId == 0) {
            Timber.d("Did not get a valid widgetId for thermostat %s (%s)",
                    thermostatData.getDeviceId(), thermostatData.getName());
            return;
        }

        // A new RemoteViews replaces the whole widget in updateAppWidget, so every setter below
        // must run on each update, not just the ones that changed.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_1x1);
        // This runs before the leaf calls because it sets the leaf's top padding. The leaf calls
        // then set its visibility and image.
        configureWidgetForHome(context, remoteViews, thermostatData);
        configureWidgetLeafStatus(remoteViews, thermostatData);
        configureRushHourStatus(remoteViews, structure);
        configureWidgetBackground(remoteViews, thermostatData);
        addPendingIntent(context, remoteViews);
        Timber.d("Updating thermostat %s with widgetId: %d", thermostatData.getName(), widgetId);
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Add a pending intent so we open the app when we tap the widget.
     *
     * @param context the context
     * @param remoteViews the views that get the click handler
     */
    public static void addPendingIntent(Context context, RemoteViews remoteViews) {
        // Request code 0 with the same Intent returns an equal PendingIntent on every call, so
        // repeated updates reuse one click target.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_1x1_top_level, intent);
    }

    /**
     * Configures the widget for the thermostat's hvac mode. Text size and content of the target
     * temperature depend on the mode of the thermostat.
     *
     * @param context the context
     * @param remoteViews the view to do what we want with
     * @param thermostat the target temperature(s)
     */
    private static void configureWidgetForHome(Context context, RemoteViews remoteViews,
                                               Thermostat thermostat) {
        Resources resources = context.getResources();
        Timber.d("Configuring widget for \"home\"");

        // Show the ambient temperature
        remoteViews.setViewVisibility(R.id.ambientTemperatureView, View.VISIBLE);
        // Home mode pads the leaf down by a dimension resource. getDimension returns pixels, which
        // are cast down to int.
        remoteViews.setViewPadding(R.id.leafImageView, 0,
                (int) resources.getDimension(R.dimen.widget_leaf_top_padding_home), 0, 0);

        String hvacMode = thermostat.getHvacMode();
        Timber.d("Configuring widget for hvacMode: %s", hvacMode);
        // "heat-cool" shows a low and a high target. "eco" and "off" show fixed text. Any other
        // mode, including null, shows the single target.
        if ("heat-cool".equals(hvacMode)) {
            String targetTemperatureHeatCool = String.format(
                    resources.getString(R.string.heat_cool_text),
                    TemperatureFormatter.getTargetTemperatureLow(thermostat),
                    TemperatureFormatter.getTargetTemperatureHigh(thermostat));
            // getDimension already returns pixels, so the unit must be COMPLEX_UNIT_PX or the size
            // would be scaled twice.
            remoteViews.setTextViewTextSize(R.id.targetTemperatureView, TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.widget_text_size_heat_cool));
            superScriptTempIfNecessary(targetTemperatureHeatCool, R.id.targetTemperatureView, remoteViews);
        } else if ("eco".equals(hvacMode)) {
            remoteViews.setTextViewTextSize(R.id.targetTemperatureView, TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.widget_text_size_eco_off));
            remoteViews.setTextViewText(R.id.targetTemperatureView,
                    context.getString(R.string.thermostat_eco));
        } else if ("off".equals(hvacMode)) {
            remoteViews.setTextViewTextSize(R.id.targetTemperatureView, TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.widget_text_size_eco_off));
            remoteViews.setTextViewText(R.id.targetTemperatureView,
                    context.getString(R.string.thermostat_off));
        } else {
            remoteViews.setTextViewTextSize(R.id.targetTemperatureView, TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.widget_text_size_one_temp_big));
            superScriptTempIfNecessary(TemperatureFormatter.getTargetTemperature(thermostat),
                    R.id.targetTemperatureView, remoteViews);
        }

        // The ambient temperature is drawn in every mode, after the target temperature.
        superScriptTempIfNecessary(TemperatureFormatter.getAmbientTemperature(thermostat),
                R.id.ambientTemperatureView, remoteViews);
    }

    /**
     * Superscripts and shrinks each '.' and the digit after it (for one or two decimals) for
     * prettier display on the widget.
     *
     * @param temperature the temperature to be superscript-ified
     * @param id the view on which we want to perform super-scriptage
     * @param remoteViews the layout to modify
     */
    private static void superScriptTempIfNecessary(String temperature, int id,
                                                   RemoteViews remoteViews) {
        String temperatureNoDecimals = temperature.replace(".", "");
        // The count of '.' is the length lost by removing them. For "21.5" → "215" the count is 1.
        // A heat-cool text like "20.5 24.5" gives 2.
        int decimalCount = temperature.length() - temperatureNoDecimals.length();

        if (decimalCount == 1) {
            Spannable superScript = new SpannableString(temperature);
            int start = temperature.indexOf(".");
            // The span covers the '.' and the one character after it. Each '.' must be followed by
            // a character, or start + 2 passes the end of the string.
            superScript.setSpan(new SuperscriptSpan(), start, start + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The span shrinks the same two characters to 40% of the text size.
            superScript.setSpan(new RelativeSizeSpan(0.4f), start, start + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            remoteViews.setTextViewText(id, superScript);
        } else if (decimalCount == 2) {
            int firstDecimal = temperature.indexOf(".");
            // The second search starts one past the first '.', so it cannot find the same index
            // again.
            int secondDecimal = temperature.indexOf(".", temperature.indexOf(".") + 1);
            Spannable superScript = new SpannableString(temperature);
            superScript.setSpan(new SuperscriptSpan(), firstDecimal, firstDecimal + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            superScript.setSpan(new SuperscriptSpan(), secondDecimal, secondDecimal + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            superScript.setSpan(new RelativeSizeSpan(0.4f), firstDecimal, firstDecimal + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            superScript.setSpan(new RelativeSizeSpan(0.4f), secondDecimal, secondDecimal + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            remoteViews.setTextViewText(id, superScript);
        } else {
            remoteViews.setTextViewText(id, temperature);
        }
    }

    /**
     * Configure the visibility of the eco leaf depending on if the thermostat has a leaf.
     *
     * @param remoteViews the layout to modify
     * @param thermostat the thermostat state
     */
    private static void configureWidgetLeafStatus(RemoteViews remoteViews,
                                                  Thermostat thermostat) {
        // The leaf is removed from layout with GONE rather than hidden. An image is still set on
        // it afterwards.
        if (thermostat.getHasLeaf()) {
            remoteViews.setViewVisibility(R.id.leafImageView, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.leafImageView, View.GONE);
        }
    }

    /**
     * Configure the color of the leaf in rush hour.
     *
     * @param remoteViews the layout to modify
     * @param structure the Nest structure from which to examine rush hour data
     */
    private static void configureRushHourStatus(RemoteViews remoteViews, Structure structure) {
        // This only picks the drawable. Visibility comes from configureWidgetLeafStatus, so a GONE
        // leaf stays hidden in rush hour.
        if (NestUtils.isRushHourActive(structure)) {
            remoteViews.setImageViewResource(R.id.leafImageView, R.drawable.widget_rush_drawable);
            Timber.d("Rush hour is active, leaf indicator is yellow");
        } else {
            remoteViews.setImageViewResource(R.id.leafImageView, R.drawable.widget_leaf_drawable);
            Timber.d("Rush hour is not active, leaf indicator is green");
        }
    }

    /**
     * Configures the widget background given the heat/cool status of the thermostat.
     *
     * @param remoteViews the layout to modify
     * @param thermostat the thermostat state
     */
    private static void configureWidgetBackground(RemoteViews remoteViews,
                                                  Thermostat thermostat) {
        String status = thermostat.getHvacState();
        Timber.d("heat/cool status: %s", status);
        // Only "heating" and "cooling" change the color. Any other state, including null, gets the
        // off background.
        if ("heating".equals(status)) {
            // RemoteViews calls View.setBackgroundResource by name, so the method name string must
            // match exactly.
            remoteViews.setInt(R.id.widget_1x1_top_level,
                    "setBackgroundResource", R.drawable.widget_background_thermostat_heat);
        } else if ("cooling".equals(status)) {
            remoteViews.setInt(R.id.widget_1x1_top_level,
                    "setBackgroundResource", R.drawable.widget_background_thermostat_cool);
        } else {
            remoteViews.setInt(R.id.widget_1x1_top_level,
                    "setBackgroundResource", R.drawable.widget_background_thermostat_off);
        }
    }
}
