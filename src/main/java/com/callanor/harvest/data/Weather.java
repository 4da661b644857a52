package com.callanor.harvest.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current weather from OpenWeatherMap's JSON, in the units that were asked for: "C" for metric,
 * anything else for imperial.
 */
public class Weather {
    private final String name;
    private final String mainWeather;
    private final long currentTempF;
    private final double currentTempC;

    public Weather(JSONObject json, String temperatureScale) throws JSONException {
        name = json.getString("name");
        mainWeather = json.getJSONArray("weather").getJSONObject(0).getString("main");
        double temperature = json.getJSONObject("main").getDouble("temp");
        if ("C".equals(temperatureScale)) {
            currentTempC = temperature;
            currentTempF = Math.round(temperature * 9 / 5 + 32);
        } else {
            currentTempF = Math.round(temperature);
            currentTempC = (temperature - 32) * 5 / 9;
        }
    }

    /**
     * The place's name, such as "Mountain View".
     */
    public String getName() {
        return name;
    }

    /**
     * The conditions in a word or two, such as "Clouds".
     */
    public String getMainWeather() {
        return mainWeather;
    }

    public long getCurrentTempF() {
        return currentTempF;
    }

    public double getCurrentTempC() {
        return currentTempC;
    }
}
