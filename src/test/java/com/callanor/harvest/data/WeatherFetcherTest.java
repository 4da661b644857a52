package com.callanor.harvest.data;

import android.app.Application;
import android.content.Context;

import com.callanor.harvest.StandIns;
import com.callanor.harvest.settings.AppSettingsSharedPrefs;
import com.caltanix.sdk.Structure;
import com.caltanix.sdk.Thermostat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The outside weather for the place the settings choose, from the OpenWeatherMap stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherFetcherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Structure home = structure("94043", "US");

    @Test
    public void theStructuresPostalCodeGivesTheWeatherInTheThermostatsScale() throws Exception {
        Weather fahrenheit = fetch(home, "F");
        assertEquals("Mountain View Clear 65", fahrenheit.getName() + " " + fahrenheit.getMainWeather() + " " + fahrenheit.getCurrentTempF());
        // 18.5 °C is 65.3 °F, shown as the whole number 65. The Fahrenheit run only has to come
        // within 0.05 of 18.5 in Celsius, while the Celsius run must match it exactly.
        assertEquals(18.5, fahrenheit.getCurrentTempC(), 0.05);
        Weather celsius = fetch(home, "C");
        assertEquals(18.5, celsius.getCurrentTempC(), 0);
        assertEquals(65, celsius.getCurrentTempF());
    }

    @Test
    public void outsideTheUsAPostalCodeGoesByName() throws Exception {
        assertEquals("London", fetch(structure("SW1A 1AA", "GB"), "C").getName());
        // The same code under US is not found, so the callback gets null.
        assertNull(fetch(structure("SW1A 1AA", "US"), "C"));
    }

    @Test
    public void thePostalCodeOverrideWinsOverTheCityId() throws Exception {
        settings().putBoolean(AppSettingsSharedPrefs.KEY_MANUALLY_SET_CITY_ID_SWITCH, true)
                .putLong(AppSettingsSharedPrefs.KEY_OPENWEATHERMAP_CITY_ID_VALUE, 6167865).apply();
        assertEquals("Toronto", fetch(home, "C").getName());
        // The city id switch stays on here, so getting New York shows the override winning.
        settings().putBoolean(AppSettingsSharedPrefs.KEY_OVERRIDE_POSTAL_CODE_SWITCH, true)
                .putString(AppSettingsSharedPrefs.KEY_CUSTOM_POSTAL_CODE_VALUE, "10001").apply();
        Weather newYork = fetch(home, "F");
        assertEquals("New York 28", newYork.getName() + " " + newYork.getCurrentTempF());
    }

    @Test
    public void anUnknownPlaceGivesNoWeather() throws Exception {
        assertNull(fetch(structure("00000", "US"), "F"));
    }

    private Weather fetch(Structure structure, String scale) throws Exception {
        final Weather[] weather = new Weather[1];
        final boolean[] done = new boolean[1];
        Thermostat thermostat = StandIns.model(Thermostat.class, "temperature_scale", scale);
        // The second callback argument, the thermostat asked for, is ignored.
        new WeatherFetcher(structure, thermostat, (returned, forThermostat) -> {
            weather[0] = returned;
            done[0] = true;
        }, app).execute();
        StandIns.waitFor(() -> done[0]);
        return weather[0];
    }

    private static Structure structure(String postalCode, String countryCode) {
        return StandIns.model(Structure.class, "postal_code", postalCode, "country_code", countryCode);
    }

    /**
     * Returns an editor on the same file the fetcher reads; callers must apply() it.
     */
    private android.content.SharedPreferences.Editor settings() {
        return app.getSharedPreferences(AppSettingsSharedPrefs.SHARED_PREFS_APP_SETTINGS, Context.MODE_PRIVATE).edit();
    }
}
