package com.caltanix.sdk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A structure (a home) as the Nest data tree holds it under structures/<structure id>.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Structure {
	@JsonProperty("postal_code")
	private String mPostalCode;
	@JsonProperty("country_code")
	private String mCountryCode;
	@JsonProperty("peak_period_start_time")
	private String mPeakPeriodStartTime;
	@JsonProperty("peak_period_end_time")
	private String mPeakPeriodEndTime;

	public String getPostalCode() {
		return mPostalCode;
	}

	/**
	 * Two letters, such as "US".
	 */
	public String getCountryCode() {
		return mCountryCode;
	}

	/**
	 * Start of the current or next Rush Hour Rewards peak period, ISO 8601 in UTC; null when
	 * there is none.
	 */
	public String getPeakPeriodStartTime() {
		return mPeakPeriodStartTime;
	}

	public String getPeakPeriodEndTime() {
		return mPeakPeriodEndTime;
	}

	/**
	 * An estimated arrival home. Its string form is the JSON object the API takes.
	 */
	public static class ETA {
		private final String mTripId;
		private final String mEstimatedArrivalWindowBegin;
		private final String mEstimatedArrivalWindowEnd;

		/**
		 * @param tripId                      identifies the trip, so that later estimates replace this one
		 * @param estimatedArrivalWindowBegin ISO 8601 time in UTC
		 * @param estimatedArrivalWindowEnd   ISO 8601 time in UTC
		 */
		public ETA(String tripId, String estimatedArrivalWindowBegin, String estimatedArrivalWindowEnd) {
			mTripId = tripId;
			mEstimatedArrivalWindowBegin = estimatedArrivalWindowBegin;
			mEstimatedArrivalWindowEnd = estimatedArrivalWindowEnd;
		}

		@Override
		public String toString() {
			try {
				return new JSONObject()
						.put("trip_id", mTripId)
						.put("estimated_arrival_window_begin", mEstimatedArrivalWindowBegin)
						.put("estimated_arrival_window_end", mEstimatedArrivalWindowEnd)
						.toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
