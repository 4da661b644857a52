package com.caltanix.sdk;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * Listeners for the Nest session and data. The data listeners are called on the main thread with
 * the whole current list on every change, and are removed with {@link NestAPI#removeListener}.
 */
public interface NestListener {

	interface AuthListener extends NestListener {
		void onAuthSuccess();

		void onAuthFailure(NestException exception);

		/**
		 * The server revoked the token the session was signed in with.
		 */
		void onAuthRevoked();
	}

	interface ThermostatListener extends NestListener {
		void onUpdate(@NonNull ArrayList<Thermostat> thermostats);
	}

	interface StructureListener extends NestListener {
		void onUpdate(@NonNull ArrayList<Structure> structures);
	}

	interface MetadataListener extends NestListener {
		void onUpdate(@NonNull Metadata metadata);
	}
}
