/*
 * Persists the Nest auth token in a private preferences file named after the NestToken class, as a
 * string plus an expiration number, and reads it back. It also wipes that file together with the
 * app's other preference files. Saving null removes both keys, and loading returns null unless
 * both are present, so the pair is written and read as a unit.
 */
package com.callanor.harvest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.callanor.harvest.settings.AppSettingsSharedPrefs;
import com.caltanix.sdk.NestToken;

/**
 * Stores the auth token and clears the app's shared preferences.
 */
public class Settings {

    private static final String TOKEN_KEY = "token";
    private static final String EXPIRATION_KEY = "expiration";
    private static final String AUTHENTICATED_KEY = "authenticated";

    /**
     * Persist the {@link NestToken} auth token to shared preferences.
     *
     * @param context
     * @param token
     */
    public static void saveAuthToken(Context context, NestToken token) {
        // A null token clears both keys, so a later loadAuthToken returns null.
        if (token == null) {
            getPrefs(context).edit()
                    .remove(TOKEN_KEY)
                    .remove(EXPIRATION_KEY)
                    .apply();
        } else {
            // Both values go in one edit so they are stored together; apply updates memory at once
            // and writes to disk in the background.
            getPrefs(context).edit()
                    .putString(TOKEN_KEY, token.getToken())
                    .putLong(EXPIRATION_KEY, token.getExpiresIn())
                    .apply();
        }
    }

    /**
     * Return the peristed {@link NestToken} auth token, if found; otherwise null
     *
     * @return A persisted {@link NestToken} auth token object, or null.
     */
    public static NestToken loadAuthToken(Context context) {
        SharedPreferences prefs = getPrefs(context);

        String tokenString = prefs.getString(TOKEN_KEY, null);
        // -1 marks a missing expiration, so a stored expiration of exactly -1 is also read as no
        // token.
        long expiration = prefs.getLong(EXPIRATION_KEY, -1);

        if (tokenString != null && expiration != -1) {
            return new NestToken(tokenString, expiration);
        }

        return null;
    }

    /**
     * Clears all shared preferences currently stored
     *
     * @param context
     */
    public static void clearAllSharedPrefs(Context context) {
        // Each named preference file is emptied first, then the default preferences and finally
        // the token file. Every apply updates memory at once and writes to disk in the background.
        context.getSharedPreferences(context.getString(R.string.shared_prefs_widget_id),
                Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences(context.getString(R.string.shared_prefs_open_weather),
                Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences(context.getString(R.string.shared_prefs_temp_scale),
                Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences(context.getString(R.string.shared_prefs_temp_graph),
                Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences(AppSettingsSharedPrefs.SHARED_PREFS_APP_SETTINGS,
                Context.MODE_PRIVATE).edit().clear().apply();

        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();

        getPrefs(context).edit().clear().apply();
    }

    /**
     * Every token read, write and clear goes through this one file, so saveAuthToken,
     * loadAuthToken and clearAllSharedPrefs agree on where the token lives.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(NestToken.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
}
