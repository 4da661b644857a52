/*
 * Checks that Settings stores a NestToken in the preferences file named after the NestToken class,
 * under the keys token and expiration, and loads it back; a null token, a cleared store or a lone
 * key each load as null.
 */
package com.callanor.harvest;

import android.content.Context;

import com.caltanix.sdk.NestToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Token storage.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedTokenLoadsBackAndClears() {
        Settings.saveAuthToken(context, new NestToken("c.abc", 315360000L));
        NestToken loaded = Settings.loadAuthToken(context);
        assertEquals("c.abc", loaded.getToken());
        assertEquals(315360000L, loaded.getExpiresIn());

        Settings.clearAllSharedPrefs(context);
        assertNull(Settings.loadAuthToken(context));
    }

    @Test
    public void nullTokenRemovesBothKeys() {
        Settings.saveAuthToken(context, new NestToken("c.abc", 10));
        Settings.saveAuthToken(context, null);
        assertNull(Settings.loadAuthToken(context));
        // Saving null removes both keys instead of storing empty values.
        assertEquals(0, prefs().getAll().size());
    }

    @Test
    public void oneKeyWithoutTheOtherLoadsAsNull() {
        // Either key alone, written straight to the file, loads no token.
        prefs().edit().putString("token", "c.abc").apply();
        assertNull(Settings.loadAuthToken(context));
        prefs().edit().remove("token").putLong("expiration", 10).apply();
        assertNull(Settings.loadAuthToken(context));
    }

    private android.content.SharedPreferences prefs() {
        // The file Settings writes, named by NestToken's simple class name.
        return context.getSharedPreferences(NestToken.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
