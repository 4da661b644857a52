package com.callanor.harvest.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.callanor.harvest.NestService;
import com.callanor.harvest.R;

import timber.log.Timber;

/**
 * Home-screen widget provider; the widget-to-thermostat mapping itself is written by
 * ConfigureActivity.
 */
public class WidgetActivity extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Timber.v("onUpdate() called for widget");
        for (int appWidgetId : appWidgetIds) {
            // Set up the remote views for each instance.
            setRemoteViews(context, appWidgetManager, appWidgetId);
        }

        // Started on every update so the service can push fresh thermostat data to the widgets.
        Intent intent = new Intent(context, NestService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_prefs_widget_id), Context.MODE_PRIVATE);
        for (int appWidgetId : appWidgetIds) {
            // Removes both directions of the mapping so the thermostat can be picked again for a
            // new widget.
            String nestDeviceId = sharedPreferences.getString(String.valueOf(appWidgetId), "");
            sharedPreferences.edit().remove(nestDeviceId).remove(String.valueOf(appWidgetId)).apply();
            Timber.d("Widget with id %d has been deleted", appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        Timber.v("Widget has been resized. minWidth: %d maxWidth: %d minHeight: %d maxHeight: %d", minWidth, maxWidth, minHeight, maxHeight);

        // Obtain appropriate widget and update it.
        setRemoteViews(context, appWidgetManager, appWidgetId);
    }

    /**
     * Determine M x N size of widget and set the remote view appropriately.
     */
    private void setRemoteViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // Host-reported minimum size in dp.
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        RemoteViews views = new RemoteViews(context.getPackageName(), getWidgetLayout(minWidth, minHeight));
        WidgetUpdater.addPendingIntent(context, views);

        // A partial update merges into the widget's current views, so the temperatures drawn by
        // WidgetUpdater stay; a widget with no views yet takes these whole.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * Helper method to obtain the base layout to instantiate. Always the 1x1 layout.
     */
    private int getWidgetLayout(int minWidth, int minHeight) {
        // The cell counts do not affect the result; the 1x1 layout is always returned.
        int width = getCellsForSize(minWidth);
        int height = getCellsForSize(minHeight);

        return R.layout.widget_1x1;
    }

    /**
     * Helper method for determining cell size.
     */
    private static int getCellsForSize(int size) {
        // Result is truncated toward zero: 100dp gives 130/70 = 1.86, so 1 cell, and 110dp gives
        // exactly 2.
        return (int) (Math.ceil(size + 30.0) / 70.0);
    }

    /**
     * Helper method to tell whether three integers are equal.
     */
    private static boolean bothAreEqualTo(int width, int height, int bothMustEqual) {
        return width == height && height == bothMustEqual;
    }


}
