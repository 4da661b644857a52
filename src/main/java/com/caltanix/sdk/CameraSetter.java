package com.caltanix.sdk;

import android.support.annotation.NonNull;

import com.firebase.client.Firebase;

public class CameraSetter {

	private final Firebase mFirebaseRef;

	CameraSetter(@NonNull Firebase firebaseRef) {
		mFirebaseRef = firebaseRef;
	}

	/**
	 * This builds the path devices/cameras/<cameraId>/<key>.
	 */
	private static String getPath(@NonNull String cameraId, @NonNull String key) {
		return new Utils.PathBuilder()
				.append("devices")
				.append("cameras")
				.append(cameraId)
				.append(key)
				.build();
	}


	/**
	 * Sets the streaming state of a camera.
	 *
	 * @param cameraId    the ID of the camera to change
	 * @param isStreaming if the camera should be streaming
	 * @param callback    notified when the write completes
	 * @see Camera#isStreaming()
     */
	public void setIsStreaming(@NonNull String cameraId, boolean isStreaming, @NonNull Callback callback) {
		String path = getPath(cameraId, "is_streaming");
		Firebase pathRef = mFirebaseRef.child(path);
		// Failure or success of the write reaches the caller only through this listener.
		pathRef.setValue(isStreaming, new NestCompletionListener(callback));
	}

	/**
	 * Sets the streaming state of a camera.
	 *
	 * @param cameraId    the ID of the camera to change
	 * @param isStreaming if the camera should be streaming
	 * @see Camera#isStreaming()
     */
	public void setIsStreaming(@NonNull String cameraId, boolean isStreaming) {
		String path = getPath(cameraId, "is_streaming");
		Firebase pathRef = mFirebaseRef.child(path);
		// This version sends the write with no completion listener, so the caller never learns
		// whether it succeeded.
		pathRef.setValue(isStreaming);
	}
}
