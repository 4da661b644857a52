/*
 * Base auth listener for NestAPI.authWithToken whose three callbacks only log success, failure
 * with its exception, and revocation; AuthenticatedActivity and NestService extend it anonymously
 * and call super first.
 */
package com.callanor.harvest;

import android.content.Context;

import com.caltanix.sdk.NestException;
import com.caltanix.sdk.NestListener;

import timber.log.Timber;

public class MyNestAuthListener implements NestListener.AuthListener {
    private Context context;

    public MyNestAuthListener(Context context) {
        this.context = context;
    }

    @Override
    public void onAuthSuccess() {
        Timber.v("Authentication succeeded.");
    }

    @Override
    public void onAuthFailure(NestException e) {
        Timber.e(e, "Authentication failed.");
    }

    @Override
    public void onAuthRevoked() {
        Timber.e("Auth token was revoked!");
    }
}
