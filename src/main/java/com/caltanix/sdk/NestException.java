package com.caltanix.sdk;

/**
 * A failure reported by the Nest API. The message carries the server's error text as it came.
 */
public class NestException extends Exception {

	public NestException(String message) {
		super(message);
	}
}
