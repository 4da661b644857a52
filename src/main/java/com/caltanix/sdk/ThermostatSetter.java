/*
 * Writes single target-temperature fields of one thermostat into the Firebase tree that NestAPI
 * holds. Each call builds the path devices/thermostats/<id>/<key> and reports the server's answer
 * through the caller's Callback. Instances come from NestAPI.getThermostatSetter, which passes its
 * root reference; the constructor is package-private, so code outside the package cannot make one.
 */
package com.caltanix.sdk;

import android.support.annotation.NonNull;

import com.firebase.client.Firebase;

public class ThermostatSetter {

	private final Firebase mFirebaseRef;

	ThermostatSetter(@NonNull Firebase firebaseRef) {
		mFirebaseRef = firebaseRef;
	}

	/**
	 * Fahrenheit setters take a long and Celsius ones a double, the same types Thermostat reads
	 * back, so the written value boxes to Long or Double.
	 */
	public void setTargetTemperatureF(@NonNull String thermostatId, long temperature, @NonNull Callback callback) {
		setValue(thermostatId, "target_temperature_f", temperature, callback);
	}

	public void setTargetTemperatureC(@NonNull String thermostatId, double temperature, @NonNull Callback callback) {
		setValue(thermostatId, "target_temperature_c", temperature, callback);
	}

	public void setTargetTemperatureLowF(@NonNull String thermostatId, long temperature, @NonNull Callback callback) {
		setValue(thermostatId, "target_temperature_low_f", temperature, callback);
	}

	public void setTargetTemperatureLowC(@NonNull String thermostatId, double temperature, @NonNull Callback callback) {
		setValue(thermostatId, "target_temperature_low_c", temperature, callback);
	}

	public void setTargetTemperatureHighF(@NonNull String thermostatId, long temperature, @NonNull Callback callback) {
		setValue(thermostatId, "target_temperature_high_f", temperature, callback);
	}

	public void setTargetTemperatureHighC(@NonNull String thermostatId, double temperature, @NonNull Callback callback) {
		setValue(thermostatId, "target_temperature_high_c", temperature, callback);
	}

	/**
	 * Writes devices/thermostats/<thermostatId>/<key>.
	 */
	private void setValue(String thermostatId, String key, Object value, Callback callback) {
		// For id "abc" and key "target_temperature_f" this gives
		// "devices/thermostats/abc/target_temperature_f".
		String path = new Utils.PathBuilder()
				.append("devices")
				.append("thermostats")
				.append(thermostatId)
				.append(key)
				.build();
		// The write completes later; NestCompletionListener then calls onSuccess, or onFailure
		// with the server's error text.
		mFirebaseRef.child(path).setValue(value, new NestCompletionListener(callback));
	}
}
