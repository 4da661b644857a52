/*
 * Base activity that makes sure a Nest access token exists and is authenticated before its
 * subclasses run. onCreate authenticates with the token cached by Settings, or configures the
 * NestAPI singleton and launches the sign-in flow, whose result returns to onActivityResult to be
 * saved and authenticated. A successful sign-in starts NestService; a revoked token clears
 * preferences and the graph database and starts the sign-in flow again. mNest and mToken are
 * assigned here, while mThermostat and structure are not assigned in this class.
 */
package com.callanor.harvest;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.callanor.harvest.data.ThermostatDbHelper;
import com.caltanix.sdk.NestAPI;
import com.caltanix.sdk.NestToken;
import com.caltanix.sdk.Structure;
import com.caltanix.sdk.Thermostat;

import timber.log.Timber;

import static com.callanor.harvest.Constants.AUTH_TOKEN_REQUEST_CODE;
import static com.callanor.harvest.Constants.CLIENT_ID;
import static com.callanor.harvest.Constants.CLIENT_SECRET;
import static com.callanor.harvest.Constants.REDIRECT_URL;

public abstract class AuthenticatedActivity extends AppCompatActivity {
    protected NestAPI mNest;
    protected NestToken mToken;
    protected Thermostat mThermostat;
    protected Structure structure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Android context is set before the singleton is fetched, the same order NestService
        // follows.
        NestAPI.setAndroidContext(this);
        this.mNest = NestAPI.getInstance();

        // load cached token
        mToken = Settings.loadAuthToken(this);
        if (mToken != null) {
            // authenticate if available
            authenticate(mToken);
        } else {
            Timber.v("No valid token found, launching Nest auth flow");
            // kick off auth flow
            mNest.setConfig(CLIENT_ID, CLIENT_SECRET, REDIRECT_URL);
            // The result comes back to onActivityResult tagged with AUTH_TOKEN_REQUEST_CODE.
            mNest.launchAuthFlow(this, AUTH_TOKEN_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both conditions must hold; a cancelled sign-in, or a result under any other request
        // code, takes the else branch and closes the activity.
        if (resultCode == RESULT_OK && requestCode == AUTH_TOKEN_REQUEST_CODE) {
            // process auth response/result
            mToken = NestAPI.getAccessTokenFromIntent(data);
            if (mToken != null) {
                // store auth token locally
                Settings.saveAuthToken(this, mToken);

                // use auth token
                authenticate(mToken);
            } else {
                // In this case the error is only logged: the activity stays open and nothing is
                // authenticated.
                Timber.e("Unable to resolve access token from payload.");
            }
        } else {
            // no usable result from the auth flow
            Timber.e("Finished with no result.");
            finish();
        }
    }

    protected void authenticate(NestToken token) {
        // use token to perform authentication
        Timber.d("Authenticating...");
        // onAuthFailure is not overridden, so a failed sign-in is only logged by the base
        // listener.
        this.mNest.authWithToken(token, new MyNestAuthListener(this) {
            @Override
            public void onAuthSuccess() {
                super.onAuthSuccess();

                Intent serviceIntent = new Intent(AuthenticatedActivity.this, NestService.class);
                // From Android 8 the service is started with startForegroundService, and
                // NestService calls startForeground in onStartCommand on those same versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
            }

            @Override
            public void onAuthRevoked() {
                super.onAuthRevoked();

                // delete all of the user's shared preferences
                Settings.clearAllSharedPrefs(AuthenticatedActivity.this);

                // delete the cached sqlite database that stored temperature history graphs,
                // graph data starts from a clean slate
                ThermostatDbHelper.getInstance(AuthenticatedActivity.this).deleteDatabase(AuthenticatedActivity.this);

                // relaunch the auth flow
                mNest.setConfig(CLIENT_ID, CLIENT_SECRET, REDIRECT_URL);
                mNest.launchAuthFlow(AuthenticatedActivity.this, AUTH_TOKEN_REQUEST_CODE);
            }
        });
    }
}
