/*
 * Holds the access token and client version that Jackson maps from the metadata node's JSON keys;
 * any other key is skipped.
 */
package com.caltanix.sdk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The metadata node of the Nest data tree.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Metadata {
	@JsonProperty("access_token")
	private String mAccessToken;
	/**
	 * Stays 0 when the node lacks the key.
	 */
	@JsonProperty("client_version")
	private long mClientVersion;

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getClientVersion() {
		return mClientVersion;
	}
}
