package com.caltanix.sdk;

import android.support.annotation.NonNull;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

/**
 * Hands the outcome of a Firebase write on to a {@link Callback}; a failure's message is the
 * server's error text.
 */
class NestCompletionListener implements Firebase.CompletionListener {
	private final Callback mCallback;

	NestCompletionListener(@NonNull Callback callback) {
		mCallback = callback;
	}

	@Override
	public void onComplete(FirebaseError firebaseError, Firebase firebase) {
		if (firebaseError == null) {
			mCallback.onSuccess();
		} else {
			mCallback.onFailure(new NestException(firebaseError.getMessage()));
		}
	}
}
