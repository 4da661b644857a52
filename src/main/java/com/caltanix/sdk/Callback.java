package com.caltanix.sdk;

/**
 * Told whether a write to the Nest API succeeded.
 */
public interface Callback {
	void onSuccess();

	void onFailure(NestException exception);
}
