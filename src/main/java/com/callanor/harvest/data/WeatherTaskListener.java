package com.callanor.harvest.data;

import android.support.annotation.NonNull;

import com.caltanix.sdk.Thermostat;

public interface WeatherTaskListener {
    /**
     * weather is never null; thermostat is null for tasks built without one.
     */
    void onWeatherReturned(@NonNull final Weather weather, final Thermostat thermostat);
}
