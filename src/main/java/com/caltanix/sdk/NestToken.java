package com.caltanix.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An access token for the Nest API and its lifetime in seconds, as the token endpoint gave them.
 * Parcelable, so that it travels back in the sign-in screen's result Intent.
 */
public class NestToken implements Parcelable {
	private final String mToken;
	private final long mExpiresIn;

	public NestToken(String token, long expiresIn) {
		mToken = token;
		mExpiresIn = expiresIn;
	}

	public String getToken() {
		return mToken;
	}

	public long getExpiresIn() {
		return mExpiresIn;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mToken);
		dest.writeLong(mExpiresIn);
	}

	public static final Creator<NestToken> CREATOR = new Creator<NestToken>() {
		@Override
		public NestToken createFromParcel(Parcel source) {
			return new NestToken(source.readString(), source.readLong());
		}

		@Override
		public NestToken[] newArray(int size) {
			return new NestToken[size];
		}
	};
}
