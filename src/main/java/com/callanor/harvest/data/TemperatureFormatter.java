/*
 * Turns thermostat readings into display strings, picking the Fahrenheit or Celsius reading by the
 * thermostat's scale. Celsius values are rounded to half degrees and Fahrenheit values to whole
 * degrees.
 */
package com.callanor.harvest.data;

import com.caltanix.sdk.Thermostat;

/**
 * Temperatures as they are shown: whole degrees Fahrenheit, half degrees Celsius ("21.5").
 */
public final class TemperatureFormatter {

    private TemperatureFormatter() {}

    public static String getTemperatureF(float temperature) {
        // Math.round on a float gives an int, so 71.5 becomes "72".
        return String.valueOf(Math.round(temperature));
    }

    public static String getTemperatureC(float temperature) {
        // Doubling, rounding and halving snaps to half degrees: 21.3 becomes 42.6, then 43, then
        // 21.5. A whole value keeps its decimal point, so 21 reads "21.0".
        return String.valueOf(Math.round(temperature * 2) / 2f);
    }

    public static String getTargetTemperature(Thermostat thermostat) {
        return format(thermostat, thermostat.getTargetTemperatureF(), thermostat.getTargetTemperatureC());
    }

    public static String getTargetTemperatureLow(Thermostat thermostat) {
        return format(thermostat, thermostat.getTargetTemperatureLowF(), thermostat.getTargetTemperatureLowC());
    }

    public static String getTargetTemperatureHigh(Thermostat thermostat) {
        return format(thermostat, thermostat.getTargetTemperatureHighF(), thermostat.getTargetTemperatureHighC());
    }

    public static String getAmbientTemperature(Thermostat thermostat) {
        return format(thermostat, thermostat.getAmbientTemperatureF(), thermostat.getAmbientTemperatureC());
    }

    /**
     * In the thermostat's scale.
     */
    private static String format(Thermostat thermostat, long fahrenheit, double celsius) {
        // Any scale other than "C", including null, is shown in Fahrenheit.
        if ("C".equals(thermostat.getTemperatureScale())) {
            return getTemperatureC((float) celsius);
        }
        return getTemperatureF(fahrenheit);
    }
}
