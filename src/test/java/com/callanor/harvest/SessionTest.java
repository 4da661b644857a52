/*
 * Follows sign-in and session handling across MainActivity, the token storage in Settings, and
 * NestService. StandIns.signIn answers sign-in with accept, deny or a given redirect. Each test
 * then checks the saved token, whether the screen is finishing and whether the service was
 * started. startedService takes the service intent MainActivity sent and runs NestService with it,
 * so a test can wait for recorded rows or for the service to stop itself.
 */
package com.callanor.harvest;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.callanor.harvest.data.ThermostatDbHelper;
import com.callanor.harvest.settings.AppSettingsSharedPrefs;
import com.caltanix.sdk.NestAuthActivity;
import com.caltanix.sdk.NestToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in, a saved session, a revoked session.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Same id as RecordingTest.LIVING_ROOM; its table's oldest timestamp above 0 shows a row was
     * recorded.
     */
    static final String LIVING_ROOM = "peyiJNo0IldT2YlIVtYaGQ";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIns.reset();
    }

    @Test
    public void signInSavesTheTokenAndStartsTheRecordingService() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        StandIns.signIn(main.get(), "accept");

        NestToken token = Settings.loadAuthToken(app);
        assertTrue(token.getToken().length() > 20);
        ServiceController<NestService> service = startedService();
        StandIns.waitFor(() -> ThermostatDbHelper.getInstance(app).getOldestTimeStamp(LIVING_ROOM) > 0);
        service.destroy();
        main.destroy();
    }

    @Test
    public void aDeniedSignInClosesTheScreen() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        StandIns.signIn(main.get(), "deny");
        assertTrue(main.get().isFinishing());
        assertNull(Settings.loadAuthToken(app));
    }

    @Test
    public void aCodeTheServerRefusesLeavesTheScreenOpenWithoutASession() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The redirect carries a code the server never issued.
        StandIns.signIn(main.get(), "accept", Constants.REDIRECT_URL + "?state=x&code=NOT-ISSUED");
        assertFalse(main.get().isFinishing());
        assertNull(Settings.loadAuthToken(app));
        // No service start is pending after the refusal.
        assertNull(shadowOf(app).peekNextStartedService());
        main.destroy();
    }

    @Test
    public void aSavedSessionSkipsTheSignInScreen() throws Exception {
        Settings.saveAuthToken(app, StandIns.token());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With a token saved, no activity is started for a result, so sign-in is skipped.
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
        StandIns.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        main.destroy();
    }

    @Test
    public void aTokenTheServerRejectsFailsTheSession() throws Exception {
        // A token string the server rejects, with an expiry of 100.
        Settings.saveAuthToken(app, new NestToken("c.not-a-token", 100));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<NestService> service = Robolectric.buildService(NestService.class).create().startCommand(0, 1);
        // The service stops itself, and no further service start is left pending.
        StandIns.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(app).peekNextStartedService());
        main.destroy();
    }

    @Test
    public void aRevokedSessionClearsEverythingAndSignsInAgain() throws Exception {
        NestToken token = StandIns.token();
        Settings.saveAuthToken(app, token);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<NestService> service = startedService();
        StandIns.waitFor(() -> ThermostatDbHelper.getInstance(app).getOldestTimeStamp(LIVING_ROOM) > 0);
        assertTrue(appSettings().contains(AppSettingsSharedPrefs.KEY_NEST_POSTAL_CODE));

        // Revoking the active token stops the running service and wipes the session.
        StandIns.revoke(token.getToken());
        StandIns.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertNull(Settings.loadAuthToken(app));
        assertTrue(appSettings().getAll().isEmpty());
        // The database file itself is deleted, not just emptied.
        assertFalse(app.getDatabasePath("thermostats.db").exists());
        // The sign-in screen is started for a result again.
        Intent signIn = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(NestAuthActivity.class.getName(), signIn.getComponent().getClassName());
        service.destroy();
        main.destroy();
    }

    private ServiceController<NestService> startedService() throws Exception {
        // Waits for MainActivity to request the service, then takes that intent off the queue,
        // checks its target and starts NestService with it.
        StandIns.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(NestService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(NestService.class, intent).create().startCommand(0, 1);
    }

    private android.content.SharedPreferences appSettings() {
        return app.getSharedPreferences(AppSettingsSharedPrefs.SHARED_PREFS_APP_SETTINGS, Context.MODE_PRIVATE);
    }
}
