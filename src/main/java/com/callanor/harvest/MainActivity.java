/*
 * Signs in through AuthenticatedActivity, then registers a thermostat listener and a structure
 * listener with mNest. The thermostat list is built only once both a thermostat list and a
 * structure are held, so whichever update arrives second calls onThermostatsStructureAssigned.
 * Each row's step buttons call changeTarget, which queues the write in setTempHandler and rewrites
 * that row's target text at once, before new data comes back. thermostatsList is shared by the
 * listeners, the adapter refresh, the graph submenu and the settings intent. pendingTarget lets
 * quick repeated taps on one target build on each other.
 */
package com.callanor.harvest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.callanor.harvest.data.TemperatureFormatter;
import com.callanor.harvest.settings.MainSettingsActivity;
import com.caltanix.sdk.NestListener;
import com.caltanix.sdk.NestToken;
import com.caltanix.sdk.Structure;
import com.caltanix.sdk.Thermostat;
import com.caltanix.sdk.ThermostatSetter;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import static com.callanor.harvest.Constants.KEY_ECO;
import static com.callanor.harvest.Constants.KEY_HEAT_COOL;
import static com.callanor.harvest.Constants.KEY_OFF;
import static com.callanor.harvest.Constants.KEY_TABLE_NAME;
import static com.callanor.harvest.Constants.KEY_TEMPERATURE_SCALE_C;
import static com.callanor.harvest.Constants.TEMPERATURE_SCALE_KEY;
import static com.callanor.harvest.settings.AppSettingsSharedPrefs.KEY_NEST_POSTAL_CODE;
import static com.callanor.harvest.settings.AppSettingsSharedPrefs.SHARED_PREFS_APP_SETTINGS;

/**
 * The start: signs in, lists the thermostats once both thermostat and structure data have arrived,
 * with controls for their targets, and opens the graph, settings and store screens from its menu.
 */
public class MainActivity extends AuthenticatedActivity implements ThermostatsStructureAssignedListener {
    /**
     * Which target a step button moves: the single target, or the low or high end of a heat-cool
     * range. The value is also appended to the device id to form pendingTarget.
     */
    private static final int TARGET = 0;
    private static final int TARGET_LOW = 1;
    private static final int TARGET_HIGH = 2;

    private ListView thermostatListView;
    private List<Thermostat> thermostatsList;
    private NestListener.ThermostatListener thermostatListener;
    private NestListener.StructureListener structureListener;
    /**
     * Created in onCreate. Holds the queued write and the values it last asked for, which
     * changeTarget reads back on repeated taps.
     */
    private SetTempHandler setTempHandler;
    /**
     * The device id and target of the request setTempHandler holds, while it holds one.
     */
    private String pendingTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTempHandler has to exist before any row exists, since every step button calls
        // changeTarget, which uses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        thermostatListView = findViewById(R.id.thermostat_list);
        setTempHandler = new SetTempHandler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the pair of listeners that registerNestListener added.
        mNest.removeListener(thermostatListener);
        mNest.removeListener(structureListener);
    }

    /**
     * Listens from the start; the data arrives once the session is signed in.
     */
    @Override
    protected void authenticate(NestToken token) {
        super.authenticate(token);
        registerNestListener();
    }

    private void registerNestListener() {
        // Listeners from an earlier call are removed before the new ones are made, so a repeated
        // authenticate leaves one pair registered rather than two.
        mNest.removeListener(thermostatListener);
        mNest.removeListener(structureListener);
        thermostatListener = new NestListener.ThermostatListener() {
            @Override
            public void onUpdate(@NonNull ArrayList<Thermostat> thermostats) {
                Timber.v("ThermostatListener onUpdate() called.");
                // The latest list is kept even without a structure; the structure update shows it
                // once it arrives.
                thermostatsList = thermostats;
                if (structure != null) {
                    onThermostatsStructureAssigned(thermostatsList);
                }
            }
        };
        structureListener = new NestListener.StructureListener() {
            @Override
            public void onUpdate(@NonNull ArrayList<Structure> structures) {
                Timber.v("StructureListener onUpdate() called.");
                // An empty update keeps the previously held structure.
                if (structures.isEmpty()) {
                    return;
                }
                // Only the first structure is used.
                structure = structures.get(0);
                // the settings screen shows the structure's postal code
                getSharedPreferences(SHARED_PREFS_APP_SETTINGS, MODE_PRIVATE).edit()
                        .putString(KEY_NEST_POSTAL_CODE, structure.getPostalCode())
                        .apply();
                // Covers the case where the thermostats arrived before the structure.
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
        // The adapter gets its own copy of the list, separate from thermostatsList.
        thermostatListView.setAdapter(new ThermostatAdapter(this, new ArrayList<>(thermostats)));
        // Makes onPrepareOptionsMenu run again, so the graph submenu shows the new thermostat
        // names.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The graph item holds one entry per thermostat, numbered by its place in the list.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu graphMenu = menu.findItem(R.id.graph).getSubMenu();
        // Cleared on every prepare so the entries are not added again each time the menu is
        // invalidated.
        graphMenu.clear();
        if (thermostatsList != null) {
            for (int i = 0; i < thermostatsList.size(); i++) {
                // Each entry's item id is its index in thermostatsList. For example, the second
                // thermostat gets item id 1, and onOptionsItemSelected uses that id to pick
                // thermostatsList.get(1).
                graphMenu.add(R.id.graph, i, i, thermostatsList.get(i).getName());
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == R.id.graph) {
            // The index is valid against the list the menu was built from; each new list
            // invalidates the menu and rebuilds the entries.
            Thermostat thermostat = thermostatsList.get(item.getItemId());
            startActivity(new Intent(this, TemperatureGraphActivity.class)
                    .putExtra(TEMPERATURE_SCALE_KEY, thermostat.getTemperatureScale())
                    .putExtra(KEY_TABLE_NAME, thermostat.getDeviceId()));
            return true;
        } else if (item.getItemId() == R.id.settings) {
            // If no thermostats have arrived yet, the settings screen gets an empty list.
            ArrayList<String> deviceIds = new ArrayList<>();
            if (thermostatsList != null) {
                for (Thermostat thermostat : thermostatsList) {
                    deviceIds.add(thermostat.getDeviceId());
                }
            }
            startActivity(new Intent(this, MainSettingsActivity.class)
                    .putStringArrayListExtra(MainSettingsActivity.THERMOSTAT_DEVICE_IDS_LIST, deviceIds));
            return true;
        } else if (item.getItemId() == R.id.store) {
            startActivity(new Intent(this, StoreActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Moves one target a step (1 F or 0.5 C) up or down through setTempHandler, going on from the
     * value a quick earlier request for the same target asked for, and shows the new target.
     */
    private void changeTarget(Thermostat thermostat, int target, int direction, TextView targetView) {
        final String deviceId = thermostat.getDeviceId();
        final boolean celsius = KEY_TEMPERATURE_SCALE_C.equals(thermostat.getTemperatureScale());
        // A step builds on the handler's stored value only while the handler still has a queued
        // task for this same device and target. Example: a Fahrenheit thermostat at 70 gets two
        // quick up taps. The first queues 71; the second sees it pending, reads 71 back, and
        // queues 72.
        final boolean pending = setTempHandler.hasTasks() && (deviceId + target).equals(pendingTarget);
        // Recorded on every tap, so a tap on a different target or thermostat starts from the
        // thermostat's own value.
        pendingTarget = deviceId + target;
        final ThermostatSetter setter = mNest.getThermostatSetter();
        // Celsius moves by 0.5 degrees and Fahrenheit by 1; direction is -1 or 1.
        final double step = celsius ? 0.5 * direction : direction;

        // All three values are read so that the heat-cool text can show both ends when only one of
        // them moves.
        double low = celsius ? thermostat.getTargetTemperatureLowC() : thermostat.getTargetTemperatureLowF();
        double high = celsius ? thermostat.getTargetTemperatureHighC() : thermostat.getTargetTemperatureHighF();
        double value = celsius ? thermostat.getTargetTemperatureC() : thermostat.getTargetTemperatureF();
        if (target == TARGET_LOW) {
            if (pending) {
                low = celsius ? setTempHandler.getTargetTempLowC() : setTempHandler.getTargetTempLowF();
            }
            low += step;
            if (celsius) {
                setTempHandler.setTargetTempLowCDelayed(setter, deviceId, low);
            } else {
                // The Fahrenheit setters take whole degrees, and the cast drops any fraction.
                setTempHandler.setTargetTempLowFDelayed(setter, deviceId, (long) low);
            }
        } else if (target == TARGET_HIGH) {
            if (pending) {
                high = celsius ? setTempHandler.getTargetTempHighC() : setTempHandler.getTargetTempHighF();
            }
            high += step;
            if (celsius) {
                setTempHandler.setTargetTempHighCDelayed(setter, deviceId, high);
            } else {
                setTempHandler.setTargetTempHighFDelayed(setter, deviceId, (long) high);
            }
        } else {
            if (pending) {
                value = celsius ? setTempHandler.getTargetTempC() : setTempHandler.getTargetTempF();
            }
            value += step;
            if (celsius) {
                setTempHandler.setTargetTempCDelayed(setter, deviceId, value);
            } else {
                setTempHandler.setTargetTempFDelayed(setter, deviceId, (long) value);
            }
        }

        // In heat-cool text, the end that isn't moving shows the thermostat's reported value.
        String text = target == TARGET ? format(value, celsius)
                : getString(R.string.heat_cool_text, format(low, celsius), format(high, celsius));
        targetView.setText(getString(R.string.target_temperature, text));
    }

    private static String format(double temperature, boolean celsius) {
        // Celsius is shown to the nearest half degree and Fahrenheit to the nearest whole degree.
        return celsius ? TemperatureFormatter.getTemperatureC((float) temperature)
                : TemperatureFormatter.getTemperatureF((float) temperature);
    }

    private class ThermostatAdapter extends ArrayAdapter<Thermostat> {
        ThermostatAdapter(Context context, ArrayList<Thermostat> thermostats) {
            // The layout resource is 0 because getView inflates its own rows.
            super(context, 0, thermostats);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final Thermostat thermostat = getItem(position);
            // Recycled rows are reused, so everything below is set again on every call,
            // overwriting the previous thermostat's text and listeners.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.thermostat_row, parent, false);
            }
            ((TextView) view.findViewById(R.id.thermostat_name)).setText(thermostat.getName());
            ((TextView) view.findViewById(R.id.ambient_temperature)).setText(
                    getString(R.string.ambient_temperature, TemperatureFormatter.getAmbientTemperature(thermostat)));

            // Heat-cool shows a low-high range, eco and off show labels, and any other mode shows
            // the single target.
            final String hvacMode = thermostat.getHvacMode();
            final boolean heatCool = KEY_HEAT_COOL.equals(hvacMode);
            String target;
            if (heatCool) {
                target = getString(R.string.heat_cool_text, TemperatureFormatter.getTargetTemperatureLow(thermostat),
                        TemperatureFormatter.getTargetTemperatureHigh(thermostat));
            } else if (KEY_ECO.equals(hvacMode)) {
                target = getString(R.string.thermostat_eco);
            } else if (KEY_OFF.equals(hvacMode)) {
                target = getString(R.string.thermostat_off);
            } else {
                target = TemperatureFormatter.getTargetTemperature(thermostat);
            }
            final TextView targetView = view.findViewById(R.id.target_temperature);
            targetView.setText(getString(R.string.target_temperature, target));

            // Only the matching set of controls is visible, but all six buttons get listeners
            // whatever the mode.
            view.findViewById(R.id.heat_cool_controls).setVisibility(heatCool ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.single_target_controls).setVisibility(heatCool ? View.GONE : View.VISIBLE);
            // Each button is bound to this row's thermostat and text view, so a tap rewrites this
            // row's target text.
            setStepButton(view, R.id.target_down, thermostat, TARGET, -1, targetView);
            setStepButton(view, R.id.target_up, thermostat, TARGET, 1, targetView);
            setStepButton(view, R.id.target_low_down, thermostat, TARGET_LOW, -1, targetView);
            setStepButton(view, R.id.target_low_up, thermostat, TARGET_LOW, 1, targetView);
            setStepButton(view, R.id.target_high_down, thermostat, TARGET_HIGH, -1, targetView);
            setStepButton(view, R.id.target_high_up, thermostat, TARGET_HIGH, 1, targetView);
            return view;
        }

        private void setStepButton(View row, int buttonId, final Thermostat thermostat, final int target,
                                   final int direction, final TextView targetView) {
            // Replacing the listener on every bind keeps a recycled row's buttons acting on the
            // thermostat it now shows.
            row.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    changeTarget(thermostat, target, direction, targetView);
                }
            });
        }
    }
}
