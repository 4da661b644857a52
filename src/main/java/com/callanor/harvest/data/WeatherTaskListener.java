package com.callanor.harvest.data;

import android.support.annotation.Nullable;

import com.caltanix.sdk.Thermostat;

public interface WeatherTaskListener {
    /**
     * weather is null when none could be had; thermostat is null for tasks built without one.
     */
    void onWeatherReturned(@Nullable final Weather weather, final Thermostat thermostat);
}
