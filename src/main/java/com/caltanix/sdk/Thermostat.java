/*
 * Jackson fills these fields from one thermostat's JSON node, matching the snake_case names in the
 * annotations and skipping unknown keys. NestAPI's thermostat listener builds one per child of
 * devices/thermostats and hands the whole list on each change. The class only reads; writes to the
 * target temperatures go through ThermostatSetter, whose keys match these names.
 */
package com.caltanix.sdk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A thermostat as the Nest data tree holds it under devices/thermostats/<device id>.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Thermostat {
	@JsonProperty("device_id")
	private String mDeviceId;
	@JsonProperty("name")
	private String mName;
	@JsonProperty("hvac_mode")
	private String mHvacMode;
	@JsonProperty("hvac_state")
	private String mHvacState;
	@JsonProperty("temperature_scale")
	private String mTemperatureScale;
	/**
	 * Fahrenheit values are held as long and Celsius values as double, so a Celsius reading such
	 * as 21.5 keeps its half degree while Fahrenheit stays whole.
	 */
	@JsonProperty("target_temperature_f")
	private long mTargetTemperatureF;
	@JsonProperty("target_temperature_c")
	private double mTargetTemperatureC;
	/**
	 * Primitive fields cannot be null, so a node lacking the low or high keys leaves 0 or 0.0
	 * here, indistinguishable from a real zero.
	 */
	@JsonProperty("target_temperature_low_f")
	private long mTargetTemperatureLowF;
	@JsonProperty("target_temperature_low_c")
	private double mTargetTemperatureLowC;
	@JsonProperty("target_temperature_high_f")
	private long mTargetTemperatureHighF;
	@JsonProperty("target_temperature_high_c")
	private double mTargetTemperatureHighC;
	@JsonProperty("ambient_temperature_f")
	private long mAmbientTemperatureF;
	@JsonProperty("ambient_temperature_c")
	private double mAmbientTemperatureC;
	/**
	 * Read as a whole number.
	 */
	@JsonProperty("humidity")
	private long mHumidity;
	/**
	 * False when the key is absent, as for any boolean Jackson does not set.
	 */
	@JsonProperty("has_leaf")
	private boolean mHasLeaf;

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getName() {
		return mName;
	}

	/**
	 * "heat", "cool", "heat-cool", "eco" or "off".
	 */
	public String getHvacMode() {
		return mHvacMode;
	}

	/**
	 * "heating", "cooling" or "off".
	 */
	public String getHvacState() {
		return mHvacState;
	}

	/**
	 * "F" or "C".
	 */
	public String getTemperatureScale() {
		return mTemperatureScale;
	}

	public long getTargetTemperatureF() {
		return mTargetTemperatureF;
	}

	public double getTargetTemperatureC() {
		return mTargetTemperatureC;
	}

	public long getTargetTemperatureLowF() {
		return mTargetTemperatureLowF;
	}

	public double getTargetTemperatureLowC() {
		return mTargetTemperatureLowC;
	}

	public long getTargetTemperatureHighF() {
		return mTargetTemperatureHighF;
	}

	public double getTargetTemperatureHighC() {
		return mTargetTemperatureHighC;
	}

	public long getAmbientTemperatureF() {
		return mAmbientTemperatureF;
	}

	public double getAmbientTemperatureC() {
		return mAmbientTemperatureC;
	}

	public long getHumidity() {
		return mHumidity;
	}

	public boolean getHasLeaf() {
		return mHasLeaf;
	}
}
