package com.caltanix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The entry point to the Nest API, a Firebase database: signs in, listens to thermostats,
 * structures and metadata, and hands out the setters that write to them. One shared instance;
 * call {@link #setAndroidContext} before {@link #getInstance}.
 */
public class NestAPI {
	/**
	 * The API's address; the system property nest.api.url points it elsewhere.
	 */
	private static final String API_URL = System.getProperty("nest.api.url", "https://developer-api.nest.com");

	private static NestAPI sInstance;

	private final Firebase mFirebaseRef;
	private final Map<NestListener, Registration> mListeners = new HashMap<>();
	private String mClientId;
	private String mClientSecret;
	private String mRedirectUrl;

	private NestAPI() {
		mFirebaseRef = new Firebase(API_URL);
	}

	public static void setAndroidContext(@NonNull Context context) {
		Firebase.setAndroidContext(context.getApplicationContext());
	}

	public static synchronized NestAPI getInstance() {
		if (sInstance == null) {
			sInstance = new NestAPI();
		}
		return sInstance;
	}

	/**
	 * The product's credentials and redirect URL, used by the next {@link #launchAuthFlow}.
	 */
	public void setConfig(String clientId, String clientSecret, String redirectUrl) {
		mClientId = clientId;
		mClientSecret = clientSecret;
		mRedirectUrl = redirectUrl;
	}

	/**
	 * Opens the sign-in screen. Its result reaches the activity's onActivityResult under
	 * requestCode: RESULT_OK with the token ({@link #getAccessTokenFromIntent}), or RESULT_CANCELED.
	 */
	public void launchAuthFlow(@NonNull Activity activity, int requestCode) {
		Intent intent = new Intent(activity, NestAuthActivity.class)
				.putExtra(NestAuthActivity.KEY_CLIENT_ID, mClientId)
				.putExtra(NestAuthActivity.KEY_CLIENT_SECRET, mClientSecret)
				.putExtra(NestAuthActivity.KEY_REDIRECT_URL, mRedirectUrl);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The token in the sign-in screen's result, or null when it holds none.
	 */
	public static NestToken getAccessTokenFromIntent(Intent intent) {
		return intent == null ? null : (NestToken) intent.getParcelableExtra(NestAuthActivity.KEY_ACCESS_TOKEN);
	}

	public void authWithToken(@NonNull NestToken token, @NonNull final NestListener.AuthListener listener) {
		mFirebaseRef.auth(token.getToken(), new Firebase.AuthListener() {
			@Override
			public void onAuthError(FirebaseError error) {
				listener.onAuthFailure(new NestException(error.getMessage()));
			}

			@Override
			public void onAuthSuccess(Object authData) {
				listener.onAuthSuccess();
			}

			@Override
			public void onAuthRevoked(FirebaseError error) {
				listener.onAuthRevoked();
			}
		});
	}

	public void addThermostatListener(@NonNull final NestListener.ThermostatListener listener) {
		addListener(listener, "devices/thermostats", new ChildrenListener<Thermostat>(Thermostat.class) {
			@Override
			void onUpdate(ArrayList<Thermostat> thermostats) {
				listener.onUpdate(thermostats);
			}
		});
	}

	public void addStructureListener(@NonNull final NestListener.StructureListener listener) {
		addListener(listener, "structures", new ChildrenListener<Structure>(Structure.class) {
			@Override
			void onUpdate(ArrayList<Structure> structures) {
				listener.onUpdate(structures);
			}
		});
	}

	public void addMetadataListener(@NonNull NestListener.MetadataListener listener) {
		addListener(listener, "metadata", new MetadataValueListener(listener));
	}

	/**
	 * Stops the updates to a listener that was added; anything else, null included, is ignored.
	 */
	public void removeListener(NestListener listener) {
		Registration registration = mListeners.remove(listener);
		if (registration != null) {
			registration.mRef.removeEventListener(registration.mValueListener);
		}
	}

	public ThermostatSetter getThermostatSetter() {
		return new ThermostatSetter(mFirebaseRef);
	}

	public StructureSetter getStructureSetter() {
		return new StructureSetter(mFirebaseRef);
	}

	public CameraSetter getCameraSetter() {
		return new CameraSetter(mFirebaseRef);
	}

	private void addListener(NestListener listener, String path, ValueEventListener valueListener) {
		Firebase ref = mFirebaseRef.child(path);
		ref.addValueEventListener(valueListener);
		mListeners.put(listener, new Registration(ref, valueListener));
	}

	private static final class Registration {
		final Firebase mRef;
		final ValueEventListener mValueListener;

		Registration(Firebase ref, ValueEventListener valueListener) {
			mRef = ref;
			mValueListener = valueListener;
		}
	}

	/**
	 * Maps each child of a node to an item of the list.
	 */
	private abstract static class ChildrenListener<T> implements ValueEventListener {
		private final Class<T> mType;

		ChildrenListener(Class<T> type) {
			mType = type;
		}

		abstract void onUpdate(ArrayList<T> items);

		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			ArrayList<T> items = new ArrayList<>();
			for (DataSnapshot child : dataSnapshot.getChildren()) {
				items.add(child.getValue(mType));
			}
			onUpdate(items);
		}

		@Override
		public void onCancelled(FirebaseError firebaseError) {
			// as with metadata, a cancelled listener's updates simply stop
		}
	}
}
