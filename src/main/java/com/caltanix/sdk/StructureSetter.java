package com.caltanix.sdk;

import android.support.annotation.NonNull;

import com.firebase.client.Firebase;

public class StructureSetter {

	private final Firebase mFirebaseRef;

	public StructureSetter(Firebase firebaseRef) {
		mFirebaseRef = firebaseRef;
	}

	/**
	 * This builds the path structures/<structureId>/<key>.
	 */
	private static String getPath(@NonNull String structureId, @NonNull String key) {
		return new Utils.PathBuilder()
				.append("structures")
				.append(structureId)
				.append(key)
				.build();
	}

	/**
	 * Sets the 'away' state of a structure.
	 *
	 * @param structureId the ID of the structure
	 * @param away        the new 'away' state
	 */
	public void setAway(@NonNull String structureId, String away) {
		String path = getPath(structureId, "away");
		Firebase pathRef = mFirebaseRef.child(path);
		// The string is written as given. A null away value makes Firebase remove the key instead
		// of setting it.
		pathRef.setValue(away);
	}

	/**
	 * Sets the 'away' state of a structure.
	 *
	 * @param structureId the ID of the structure
	 * @param away        the new 'away' state
	 * @param callback    notified when the write completes
	 */
	public void setAway(@NonNull String structureId, String away, @NonNull Callback callback) {
		String path = getPath(structureId, "away");
		Firebase pathRef = mFirebaseRef.child(path);
		// Only this overload reports the write result, through the wrapped callback.
		pathRef.setValue(away, new NestCompletionListener(callback));
	}


	public void setEta(@NonNull String structureId, Structure.ETA eta) {
		String path = getPath(structureId, "eta");
		Firebase pathRef = mFirebaseRef.child(path);
		// The ETA is sent as its toString form, so eta must not be null.
		pathRef.setValue(eta.toString());
	}

	public void setEta(@NonNull String structureId, Structure.ETA eta, @NonNull Callback callback) {
		String path = getPath(structureId, "eta");
		Firebase pathRef = mFirebaseRef.child(path);
		pathRef.setValue(eta.toString(), new NestCompletionListener(callback));
	}
}
