/*
 * Lets the user pick which thermostat a newly placed home-screen widget shows, and returns the
 * widget host its result. After authentication it starts NestService and listens for thermostat
 * and structure updates, and once both have arrived the thermostats fill a list. Tapping one
 * checks whether the widget item is owned and refuses a thermostat already bound to a widget.
 * Otherwise it records a two-way device/widget mapping, draws the widget and finishes with
 * RESULT_OK. Every other exit leaves the RESULT_CANCELED set at the start of onCreate.
 */
package com.callanor.harvest.widget;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.callanor.harvest.AuthenticatedActivity;
import com.callanor.harvest.MyNestAuthListener;
import com.callanor.harvest.NestService;
import com.callanor.harvest.R;
import com.callanor.harvest.StoreActivity;
import com.callanor.harvest.ThermostatsStructureAssignedListener;
import com.callanor.harvest.data.InAppBillingTracker;
import com.caltanix.sdk.NestListener;
import com.caltanix.sdk.NestToken;
import com.caltanix.sdk.Structure;
import com.caltanix.sdk.Thermostat;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ConfigureActivity extends AuthenticatedActivity implements ThermostatsStructureAssignedListener {

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id, and in that case
     * onCreate finishes the activity.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Toolbar toolbar;
    private ListView thermostatListView;
    private List<Thermostat> thermostatsList;
    private NestListener.ThermostatListener thermostatListener;
    private NestListener.StructureListener structureListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that leaving early, including with the back button, tells
        // the host the widget was not configured.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_configure);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        thermostatListView = findViewById(R.id.thermostat_list);
        thermostatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> itemClicked, View view, int position, long id) {
                Context context = ConfigureActivity.this;

                // Items come from the ThermostatAdapter built in onThermostatsStructureAssigned,
                // so each one is a Thermostat.
                Thermostat thermostatSelected = (Thermostat) itemClicked.getItemAtPosition(position);
                Timber.d("%s was selected, with a device id of %s", thermostatSelected.getName(), thermostatSelected.getDeviceId());

                String skuWidget = "com.callanor.harvest.widget_thermostat_1x1";
                InAppBillingTracker.OwnershipStatus ownershipStatus = InAppBillingTracker.getSkuStatusSharedPrefs(context, skuWidget);

                // Only UNOWNED blocks configuration, and any other ownership status falls through
                // to the else branch.
                if (InAppBillingTracker.OwnershipStatus.UNOWNED.equals(ownershipStatus)) {
                    setResult(RESULT_CANCELED);
                    showWidgetNotOwnedDialog();
                } else {
                    SharedPreferences sharedPreferences = context.getSharedPreferences(getString(R.string.shared_prefs_widget_id), MODE_PRIVATE);
                    // Devices are stored by device id -> widget id, and widgets by widget id -> device id
                    int lookupId = sharedPreferences.getInt(thermostatSelected.getDeviceId(), 0);
                    // 0 is the getInt default and means no widget is bound to this device yet. Any
                    // other number is the widget already showing it, so a second widget for the
                    // same thermostat is refused.
                    if (lookupId != 0) {
                        Toast.makeText(context, getString(R.string.duplicate_widget_error, thermostatSelected.getName()), Toast.LENGTH_LONG).show();
                        setResult(RESULT_CANCELED);
                        finish();
                    } else {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        // A base layout carrying only the pending intent is pushed first, and
                        // updateWidget then fills in the thermostat's data.
                        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_1x1);
                        WidgetUpdater.addPendingIntent(context, remoteViews);
                        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);


                        Intent resultValue = new Intent();
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        // Both directions are written. WidgetActivity.onDeleted reads the
                        // widget-id entry to find the device id and removes both keys, which frees
                        // the device for a new widget.
                        sharedPreferences.edit().putInt(thermostatSelected.getDeviceId(), appWidgetId).apply();
                        sharedPreferences.edit().putString(String.valueOf(appWidgetId), thermostatSelected.getDeviceId()).apply();
                        // structure holds what the structure listener last stored, and the list is
                        // only filled once it is set, so it is present by the time a row can be
                        // tapped.
                        WidgetUpdater.updateWidget(context, thermostatSelected, structure);
                        // RESULT_OK with the widget id extra tells the host to keep the widget.
                        setResult(RESULT_OK, resultValue);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * All three ways out (buy, cancel, or dismissing the dialog) finish the activity, and buying
     * first opens StoreActivity.
     */
    private void showWidgetNotOwnedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.widget_not_owned_title));
        builder.setMessage(getString(R.string.widget_not_owned_message));
        builder.setIcon(R.drawable.alert_circle_outline_icon);
        builder.setPositiveButton(getString(R.string.widget_not_owned_buy_now), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(ConfigureActivity.this, StoreActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.dialog_generic_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the two listeners added in registerNestListener so they stop feeding this
        // activity after it is destroyed.
        mNest.removeListener(thermostatListener);
        mNest.removeListener(structureListener);
        Timber.d("ThermostatListener and StructureListener removed");
    }

    /**
     * Shows a progress dialog that can't be cancelled and is dismissed by the thermostat
     * listener's update. On success the service is started before the listeners are registered,
     * using startForegroundService on Android 8.0 and later.
     */
    @Override
    protected void authenticate(NestToken token) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setTitle(getString(R.string.loading_title));
        progress.setMessage(getString(R.string.devices_loading_message));
        progress.show();

        Timber.v("Authenticating...");
        mNest.authWithToken(token, new MyNestAuthListener(this) {
            @Override
            public void onAuthSuccess() {
                Timber.v("Authentication succeeded.");
                Intent intent = new Intent(ConfigureActivity.this, NestService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ConfigureActivity.this.startForegroundService(intent);
                } else {
                    ConfigureActivity.this.startService(intent);
                }

                registerNestListener(progress);
            }
        });
    }

    /**
     * The two updates can arrive in either order. Each listener stores its own data and builds the
     * list only if the other's data is already there, so the list appears once both exist and is
     * rebuilt on every later update.
     */
    private void registerNestListener(final ProgressDialog progress) {
        Timber.v("Registering thermostat listener.");
        thermostatListener = new NestListener.ThermostatListener() {
            @Override
            public void onUpdate(@NonNull ArrayList<Thermostat> thermostats) {
                // Runs on every thermostat update, and dismissing a dialog that is already closed
                // has no effect.
                progress.dismiss();
                Timber.v("ThermostatListener onUpdate() called.");
                thermostatsList = thermostats;

                if (structure != null) {
                    onThermostatsStructureAssigned(thermostatsList);
                }
            }
        };

        Timber.v("Registering structure listener.");
        structureListener = new NestListener.StructureListener() {
            @Override
            public void onUpdate(@NonNull ArrayList<Structure> structures) {
                Timber.v("StructureListener onUpdate() called.");
                // Only the first structure in the update is used.
                structure = structures.get(0);

                if (thermostatsList != null) {
                    onThermostatsStructureAssigned(thermostatsList);
                }
            }
        };

        mNest.addThermostatListener(thermostatListener);
        mNest.addStructureListener(structureListener);
    }

    @Override
    public void onThermostatsStructureAssigned(List<Thermostat> thermostats) {
        // Copies the list and makes a new adapter on each call, so the list always shows the
        // latest update.
        ArrayList<Thermostat> arrayList = new ArrayList<>(thermostats);
        ThermostatAdapter arrayAdapter = new ThermostatAdapter(this, arrayList);
        thermostatListView.setAdapter(arrayAdapter);
    }

    private class ThermostatAdapter extends ArrayAdapter<Thermostat> {
        public ThermostatAdapter(Context context, ArrayList<Thermostat> thermostats) {
            // Resource id 0 is passed because getView inflates its own row layout instead of
            // relying on ArrayAdapter's.
            super(context, 0, thermostats);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Get data item for this position
            Thermostat thermostat = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            // Lookup view for data population
            TextView textView = view.findViewById(android.R.id.text1);
            // Populate the data into the template view using the data object
            textView.setText(thermostat.getName());
            // Return the completed view to render on screen
            return view;
        }
    } // End ThermostatAdapter class
}
