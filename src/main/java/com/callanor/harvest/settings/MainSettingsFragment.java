/*
 * Builds the app's main settings screen from a preference XML, fills each entry's summary from a
 * named SharedPreferences file, and writes every change back to that file by hand from one shared
 * change listener. Two switches choose between a custom postal code and a manually set city ID,
 * and turning one on turns the other off. A snapshot of the four weather-location values is taken
 * when the preferences are created. A copy is updated alongside each change, and
 * weatherPreferencesModified reports whether the two now differ.
 */
package com.callanor.harvest.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.View;

import com.callanor.harvest.R;

import timber.log.Timber;

/**
 * Shows hierarchy of preferences.
 */
public class MainSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    private SharedPreferences appSettingsSharedPrefs;
    private Context context;
    private SwitchPreferenceCompat userPostalSwitchPreference;
    private SwitchPreferenceCompat cityIdSwitchPreference;
    private SwitchPreferenceCompat smoothLinesSwitchPreference;
    private SwitchPreferenceCompat fitYAxisZooming;
    private EditTextPreference customPostalCodePreference;
    private EditTextPreference cityIdPreference;

    /**
     * Taken once in onCreatePreferences and never changed afterwards, so it is the baseline that
     * weatherPreferencesModified compares against.
     */
    private WeatherPreferences onCreateWeatherPreferences;
    /**
     * Starts as a copy of the snapshot and is updated by onPreferenceChange alongside each stored
     * weather value.
     */
    private WeatherPreferences modifiableWeatherPreferences;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The host activity is cached here because onActivityCreated and showInvalidInputDialog
        // use it later for colors and dialogs.
        context = getActivity();
        // Settings live in this named private file, not in the preference screen's default
        // storage, so every value below is written by hand under its AppSettingsSharedPrefs key.
        appSettingsSharedPrefs = context.getSharedPreferences(AppSettingsSharedPrefs.SHARED_PREFS_APP_SETTINGS, Context.MODE_PRIVATE);

        addPreferencesFromResource(R.xml.main_settings);

        // Falls back to "Unknown" when the key is absent. The value is shown only as a summary,
        // and this fragment registers no change listener for it.
        String nestPostalCode = appSettingsSharedPrefs.getString(AppSettingsSharedPrefs.KEY_NEST_POSTAL_CODE, "Unknown");
        EditTextPreference nestPostalCodePreference = (EditTextPreference) findPreference(getString(R.string.key_nest_postal_code));
        nestPostalCodePreference.setTitle(context.getString(R.string.pref_title_nest_postal_code));
        nestPostalCodePreference.setSummary(nestPostalCode);

        userPostalSwitchPreference = (SwitchPreferenceCompat) findPreference(getString(R.string.key_switch_user_postal_code));
        userPostalSwitchPreference.setOnPreferenceChangeListener(this);

        cityIdSwitchPreference = (SwitchPreferenceCompat) findPreference(getString(R.string.key_switch_city_id));
        cityIdSwitchPreference.setOnPreferenceChangeListener(this);

        smoothLinesSwitchPreference = (SwitchPreferenceCompat) findPreference(getString(R.string.key_switch_smooth_lines));
        smoothLinesSwitchPreference.setOnPreferenceChangeListener(this);

        fitYAxisZooming = (SwitchPreferenceCompat) findPreference(getString(R.string.key_switch_fix_y_axis_zooming));
        fitYAxisZooming.setOnPreferenceChangeListener(this);

        customPostalCodePreference = (EditTextPreference) findPreference(getString(R.string.key_field_user_postal_code));
        // When no code is stored, the not_set text becomes both the summary and the snapshot's
        // customPostalCode, so entering any real code makes weatherPreferencesModified return
        // true.
        String customPostalCode = appSettingsSharedPrefs.getString(AppSettingsSharedPrefs.KEY_CUSTOM_POSTAL_CODE_VALUE, getString(R.string.not_set));
        customPostalCodePreference.setSummary(customPostalCode);
        customPostalCodePreference.setOnPreferenceChangeListener(this);

        cityIdPreference = (EditTextPreference) findPreference(getString(R.string.key_field_city_id));
        // -1 is the "none" marker. Any negative stored value, including this default, is shown as
        // not set, while 0 and up show the number.
        long cityId = appSettingsSharedPrefs.getLong(AppSettingsSharedPrefs.KEY_OPENWEATHERMAP_CITY_ID_VALUE, -1);
        if (cityId < 0) {
            cityIdPreference.setSummary(getString(R.string.not_set));
        } else {
            cityIdPreference.setSummary(String.valueOf(cityId));
        }
        cityIdPreference.setOnPreferenceChangeListener(this);

        // The switch states come from the preferences themselves, while the city ID and code come
        // from the named file. The second object is a separate copy, so later edits leave the
        // snapshot untouched.
        onCreateWeatherPreferences = new WeatherPreferences(userPostalSwitchPreference.isChecked(),
                cityIdSwitchPreference.isChecked(),
                cityId,
                customPostalCode);
        modifiableWeatherPreferences = new WeatherPreferences(onCreateWeatherPreferences);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view != null) {
            // A clickable root consumes touches, so they do not reach views behind the fragment.
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.card_background));
            view.setClickable(true);
        }
    }

    /**
     * Handles every registered preference. The first chain stores switch values and the second
     * stores text fields, and a key matches at most one branch. Returning true lets the preference
     * accept newValue, and false (only for an unparsable city ID) keeps the old value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Timber.d("onPreferenceChange: %s", preference.getKey());
        if (preference.getKey().equals(getString(R.string.key_switch_user_postal_code))) {
            boolean overrideSwitchChecked = (Boolean) newValue;

            if (overrideSwitchChecked) {
                // Only one of postal code or city ID method can be active at one time. Checking one will uncheck the other.
                cityIdSwitchPreference.setChecked(false);
                // setChecked does not call this listener, so the unchecked switch's key and the
                // copy are updated here directly. Without this, the file and the copy would still
                // show both methods on.
                appSettingsSharedPrefs.edit().putBoolean(AppSettingsSharedPrefs.KEY_MANUALLY_SET_CITY_ID_SWITCH, false).apply();
                modifiableWeatherPreferences.setManuallySetCityIdSwitch(false);
            }

            // The new state is written whether the switch was turned on or off.
            appSettingsSharedPrefs.edit().putBoolean(AppSettingsSharedPrefs.KEY_OVERRIDE_POSTAL_CODE_SWITCH, overrideSwitchChecked).apply();
            modifiableWeatherPreferences.setOverridePostalCodeSwitch(overrideSwitchChecked);
        } else if (preference.getKey().equals(getString(R.string.key_switch_city_id))) {
            boolean manualCityIdChecked = (Boolean) newValue;

            if (manualCityIdChecked) {
                // Only one of postal code or city ID method can be active at one time. Checking one will uncheck the other.
                userPostalSwitchPreference.setChecked(false);
                appSettingsSharedPrefs.edit().putBoolean(AppSettingsSharedPrefs.KEY_OVERRIDE_POSTAL_CODE_SWITCH, false).apply();
                modifiableWeatherPreferences.setOverridePostalCodeSwitch(false);
            }
            appSettingsSharedPrefs.edit().putBoolean(AppSettingsSharedPrefs.KEY_MANUALLY_SET_CITY_ID_SWITCH, manualCityIdChecked).apply();
            modifiableWeatherPreferences.setManuallySetCityIdSwitch(manualCityIdChecked);
        } else if (preference.getKey().equals(getString(R.string.key_switch_smooth_lines))) {
            boolean smoothLinesSwitchChecked = (Boolean) newValue;
            // Smooth lines and the y-axis setting are only stored. They are not part of
            // WeatherPreferences, so they never affect weatherPreferencesModified.
            appSettingsSharedPrefs.edit().putBoolean(AppSettingsSharedPrefs.KEY_SMOOTH_LINES, smoothLinesSwitchChecked).apply();
        } else if (preference.getKey().equals(getString(R.string.key_switch_fix_y_axis_zooming))) {
            boolean yAxisZoomingFixed = (Boolean) newValue;
            appSettingsSharedPrefs.edit().putBoolean(AppSettingsSharedPrefs.KEY_FIT_Y_AXIS_ZOOM, yAxisZoomingFixed).apply();
        }



        // Switch keys match neither text-field branch and fall through to return true.
        if (preference.getKey().equals(getString(R.string.key_field_user_postal_code))) {
            // Trimmed before use, so " 12345 " is shown, tracked and stored as "12345". An empty
            // entry is accepted and stored as an empty string.
            String customPostalCode = newValue.toString().trim();
            preference.setSummary(customPostalCode);
            modifiableWeatherPreferences.setCustomPostalCode(customPostalCode);
            appSettingsSharedPrefs.edit().putString(AppSettingsSharedPrefs.KEY_CUSTOM_POSTAL_CODE_VALUE, customPostalCode).apply();
        } else if (preference.getKey().equals(getString(R.string.key_field_city_id))) {
            // newValue can be anything, so we have to first cast it to a String, then attempt to parse that to a long
            try {
                // Example: " 42 " becomes 42 and is stored, while "abc" or an empty entry throws
                // NumberFormatException. A negative entry such as -5 parses and is stored, and on
                // the next onCreatePreferences the cityId < 0 check shows it as not set.
                long cityId = Long.valueOf(newValue.toString().trim());
                preference.setSummary(String.valueOf(cityId));
                modifiableWeatherPreferences.setOpenWeatherMapCityId(cityId);
                appSettingsSharedPrefs.edit().putLong(AppSettingsSharedPrefs.KEY_OPENWEATHERMAP_CITY_ID_VALUE, cityId).apply();
            } catch (NumberFormatException e) {
                // On a parse failure nothing is stored and the copy is unchanged, and returning
                // false makes the preference keep its previous value.
                showInvalidInputDialog();
                return false;
            }
        }
        return true;
    }

    /**
     * The OK button has no listener, so tapping it only closes the dialog.
     */
    private void showInvalidInputDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.settings_input_error_title));
        builder.setMessage(getString(R.string.settings_input_error_message));
        builder.setPositiveButton(getString(R.string.dialog_generic_ok), null);
        builder.create().show();
    }

    /**
     * Only the two switches, the custom postal code and the city ID count here. Toggling a switch
     * on and back off restores equal values, so this returns false.
     */
    public boolean weatherPreferencesModified() {
        Timber.v("orig: %s\nvs\nnew: %s", onCreateWeatherPreferences.toString(), modifiableWeatherPreferences.toString());
        return !onCreateWeatherPreferences.equals(modifiableWeatherPreferences);
    }

    /**
     * Value holder for the four settings that decide the weather location, compared by value so a
     * copy edited step by step can be checked against the snapshot. Both constructors assign every
     * field, so the field initializers are always overwritten. The setters are called only from
     * onPreferenceChange, on the modifiable copy.
     */
    private class WeatherPreferences {
        private boolean overridePostalCodeSwitch = false;
        private boolean manuallySetCityIdSwitch = false;
        private long openWeatherMapCityId = -1;
        private String customPostalCode = "";


        WeatherPreferences(boolean overridePostalCodeSwitch, boolean manuallySetCityIdSwitch, long openWeatherMapCityId, String customPostalCode) {
            this.overridePostalCodeSwitch = overridePostalCodeSwitch;
            this.manuallySetCityIdSwitch = manuallySetCityIdSwitch;
            this.openWeatherMapCityId = openWeatherMapCityId;
            this.customPostalCode = customPostalCode;
        }

        /**
         * The String reference is shared, but Strings can't change, so setCustomPostalCode on one
         * object replaces its reference without affecting the other.
         */
        WeatherPreferences(WeatherPreferences other) {
            this(other.overridePostalCodeSwitch,
                    other.manuallySetCityIdSwitch,
                    other.openWeatherMapCityId,
                    other.customPostalCode);
        }

        /**
         * The object's identity always equals itself.
         * WeatherPreferences objects are equal if all fields are equal.
         * Two WeatherPreferences objects cannot be equal if they are not also of the same class (differing types/interfaces means there's no way they can be equal).
         * @param o The object to compare to this object
         * @return true if this object and the object passed as a parameter to this method are equal
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof WeatherPreferences)) return false;
            WeatherPreferences other = (WeatherPreferences) o;
            // customPostalCode uses String.equals, so codes differing only in case count as
            // different. Spacing is already trimmed in onPreferenceChange before a code reaches
            // here.
            return overridePostalCodeSwitch == other.overridePostalCodeSwitch &&
                    manuallySetCityIdSwitch == other.manuallySetCityIdSwitch &&
                    openWeatherMapCityId == other.openWeatherMapCityId &&
                    customPostalCode.equals(other.customPostalCode);
        }

        /**
         * Combines all fields, starting from 17 and multiplying by 31 for each field.
         */
        @Override
        public int hashCode() {
            int result = 17;
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false, so equal
            // objects always hash alike.
            result = 31 * result + (overridePostalCodeSwitch ? 1231 : 1237);
            result = 31 * result + (manuallySetCityIdSwitch ? 1231 : 1237);
            // Long.hashCode XORs the high and low 32 bits. The -1 marker gives
            // (int)(0xFFFFFFFFFFFFFFFF ^ 0x00000000FFFFFFFF), which is 0.
            result = 31 * result + Long.valueOf(openWeatherMapCityId).hashCode();
            result = 31 * result + customPostalCode.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // Used by the Timber log in weatherPreferencesModified to show both objects side by
            // side.
            return String.format("overridePostalCodeSwitch: %s, manuallySetCityIdSwitch: %s, openWeatherMapCityId: %s, customPostalCode: %s",
                    Boolean.toString(overridePostalCodeSwitch),
                    Boolean.toString(manuallySetCityIdSwitch),
                    Long.toString(openWeatherMapCityId),
                    customPostalCode);
        }

        public void setOverridePostalCodeSwitch(boolean overridePostalCodeSwitch) {
            this.overridePostalCodeSwitch = overridePostalCodeSwitch;
        }

        public void setManuallySetCityIdSwitch(boolean manuallySetCityIdSwitch) {
            this.manuallySetCityIdSwitch = manuallySetCityIdSwitch;
        }

        public void setOpenWeatherMapCityId(long openWeatherMapCityId) {
            this.openWeatherMapCityId = openWeatherMapCityId;
        }

        public void setCustomPostalCode(String customPostalCode) {
            this.customPostalCode = customPostalCode;
        }
    }
}
