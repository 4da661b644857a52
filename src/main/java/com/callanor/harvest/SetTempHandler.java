/*
 * Debounces thermostat target-temperature writes. Each setter records the requested value, drops
 * every message still queued on this handler, then posts a runnable that sends the value through
 * the given ThermostatSetter after 1500 ms. All six setters share one queue, so in a burst of
 * calls of any kind only the last one is sent; setting low F and then high F 500 ms apart sends
 * only the high F value. Every send reports through one shared callback, which logs success and
 * turns a failure into a toast using a weakly held context. The getters and hasTasks let callers
 * read the last requested values and whether a send is still pending.
 */
package com.callanor.harvest;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.callanor.harvest.data.NestExceptionModel;
import com.caltanix.sdk.NestException;
import com.caltanix.sdk.ThermostatSetter;

import java.lang.ref.WeakReference;

import org.json.JSONException;

import timber.log.Timber;

public class SetTempHandler extends Handler {
    /**
     * True from the moment a send is posted until it runs or is cancelled. The runnable clears it
     * right after handing the value to the SDK, not when the callback answers.
     */
    private boolean hasTasks = false;
    /**
     * This field and the five below hold the last value passed to the matching setter. The value
     * is kept even if its send was later cancelled, and reads as 0 before any call.
     */
    private long targetTempLowF;
    private double targetTempLowC;
    private long targetTempHighF;
    private double targetTempHighC;
    private long targetTempF;
    private double targetTempC;
    /**
     * Held weakly so a pending send or a late failure callback does not keep the caller's context
     * alive; if the context has been collected, failures are only logged.
     */
    private WeakReference<Context> context;
    /**
     * Time each send waits before going out; any new request within this window replaces it.
     */
    private static final long SET_TEMPERATURE_DEBOUNCE_DELAY_MILLI = 1500;
    private com.caltanix.sdk.Callback tempSetCallback = new com.caltanix.sdk.Callback() {
        @Override
        public void onSuccess() {
            Timber.v("Temperature set OK");
        }

        @Override
        public void onFailure(NestException e) {
            Timber.e(e, "Failed to set temperature");
            Context localContext = context.get();
            if (localContext != null) {
                String unknownErrorString = localContext.getString(R.string.unknown_error);
                try {
                    // The exception message is parsed as JSON by NestExceptionModel; a parse
                    // failure falls to the catch below and shows the generic unknown-error text.
                    NestExceptionModel nestExceptionModel = new NestExceptionModel(e.getMessage());
                    String errorType = nestExceptionModel.getMessage();
                    // A "blocked" error type gets the rate-limit string; any other type is shown
                    // to the user as its raw text.
                    if ("blocked".equals(errorType)) {
                        Toast.makeText(localContext, localContext.getString(R.string.rate_limit_error),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(localContext, errorType, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    Timber.e(ex, "Failed to parse the NestException into a JSONObject");
                    Toast.makeText(localContext, unknownErrorString, Toast.LENGTH_LONG).show();
                }
            } else {
                Timber.e("Unable to show toast, no access to context");
            }
        }
    };

    public SetTempHandler(Context context) {
        this.context = new WeakReference<>(context);
    }

    /**
     * Records the Fahrenheit low bound and schedules its send. The other five setters follow the
     * same cancel, record, post and flag steps, differing only in the SDK method and value type.
     */
    public void setTargetTempLowFDelayed(final ThermostatSetter thermostatSetter, final String thermostatDeviceId,
                                         final long targetTempLowF) {
        // Clears every pending message on this handler, including sends queued by the other
        // setters, so only this request survives.
        cancelAnyPreviousRequests();
        this.targetTempLowF = targetTempLowF;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                thermostatSetter.setTargetTemperatureLowF(thermostatDeviceId, targetTempLowF, tempSetCallback);
                // Reset here so hasTasks reports false once the request has gone to the SDK.
                hasTasks = false;
            }
        }, SET_TEMPERATURE_DEBOUNCE_DELAY_MILLI);
        // Set after posting. cancelAnyPreviousRequests above has just made it false, so this order
        // leaves it true while the send waits.
        hasTasks = true;
    }

    public void setTargetTempLowCDelayed(final ThermostatSetter thermostatSetter, final String thermostatDeviceId,
                                         final double targetTempLowC) {
        cancelAnyPreviousRequests();
        this.targetTempLowC = targetTempLowC;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                thermostatSetter.setTargetTemperatureLowC(thermostatDeviceId, targetTempLowC, tempSetCallback);
                hasTasks = false;
            }
        }, SET_TEMPERATURE_DEBOUNCE_DELAY_MILLI);
        hasTasks = true;
    }

    public void setTargetTempHighFDelayed(final ThermostatSetter thermostatSetter, final String thermostatDeviceId,
                                          final long targetTempHighF) {
        cancelAnyPreviousRequests();
        this.targetTempHighF = targetTempHighF;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                thermostatSetter.setTargetTemperatureHighF(thermostatDeviceId, targetTempHighF, tempSetCallback);
                hasTasks = false;
            }
        }, SET_TEMPERATURE_DEBOUNCE_DELAY_MILLI);
        hasTasks = true;
    }

    public void setTargetTempHighCDelayed(final ThermostatSetter thermostatSetter, final String thermostatDeviceId,
                                          final double targetTempHighC) {
        cancelAnyPreviousRequests();
        this.targetTempHighC = targetTempHighC;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                thermostatSetter.setTargetTemperatureHighC(thermostatDeviceId, targetTempHighC, tempSetCallback);
                hasTasks = false;
            }
        }, SET_TEMPERATURE_DEBOUNCE_DELAY_MILLI);
        hasTasks = true;
    }

    public void setTargetTempFDelayed(final ThermostatSetter thermostatSetter, final String thermostatDeviceId,
                                      final long targetTempF) {
        cancelAnyPreviousRequests();
        this.targetTempF = targetTempF;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                thermostatSetter.setTargetTemperatureF(thermostatDeviceId, targetTempF, tempSetCallback);
                hasTasks = false;
            }
        }, SET_TEMPERATURE_DEBOUNCE_DELAY_MILLI);
        hasTasks = true;
    }

    public void setTargetTempCDelayed(final ThermostatSetter thermostatSetter, final String thermostatDeviceId,
                                      final double targetTempC) {
        cancelAnyPreviousRequests();
        this.targetTempC = targetTempC;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                thermostatSetter.setTargetTemperatureC(thermostatDeviceId, targetTempC, tempSetCallback);
                hasTasks = false;
            }
        }, SET_TEMPERATURE_DEBOUNCE_DELAY_MILLI);
        hasTasks = true;
    }

    public long getTargetTempLowF() {
        return targetTempLowF;
    }

    public double getTargetTempLowC() {
        return targetTempLowC;
    }

    public long getTargetTempHighF() {
        return targetTempHighF;
    }

    public double getTargetTempHighC() {
        return targetTempHighC;
    }

    public long getTargetTempF() {
        return targetTempF;
    }

    public double getTargetTempC() {
        return targetTempC;
    }

    /**
     * True while a posted send has neither run nor been cancelled.
     */
    public boolean hasTasks() {
        return hasTasks;
    }

    private void cancelAnyPreviousRequests() {
        // A null token matches every callback and message on this handler.
        removeCallbacksAndMessages(null);
        hasTasks = false;
    }
}
