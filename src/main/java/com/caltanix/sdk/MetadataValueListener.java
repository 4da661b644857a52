/*
 * Adapts Firebase value events for metadata: each data change is read into a Metadata object and
 * handed to the wrapped listener, while cancellations are dropped.
 */
package com.caltanix.sdk;

import android.support.annotation.NonNull;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

class MetadataValueListener implements ValueEventListener {
	private final NestListener.MetadataListener mListener;

	MetadataValueListener(@NonNull NestListener.MetadataListener listener) {
		mListener = listener;
	}

	@Override
	public void onDataChange(DataSnapshot dataSnapshot) {
		// The result goes to the listener unchecked, so it may be null when the snapshot holds no
		// data.
		Metadata metadata = dataSnapshot.getValue(Metadata.class);
		mListener.onUpdate(metadata);
	}

	@Override
	public void onCancelled(FirebaseError firebaseError) {
		// cancellation is ignored
	}
}
