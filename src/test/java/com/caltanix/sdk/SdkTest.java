/*
 * Robolectric tests drive a signed-in NestAPI, built fresh in setUp from StandIns, through its
 * structure and camera writes and its metadata listener. Each write's Callback from callback()
 * appends "ok" or the failure message to the shared outcomes list. A test waits on that list's
 * size, or on a captured value, before asserting, because the results arrive through callbacks
 * rather than as return values. Stored values are then read back by path with StandIns.value.
 */
package com.caltanix.sdk;

import android.content.Context;

import com.callanor.harvest.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The SDK's calls offered to a caller reach the Nest API and report back.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private static final String CAMERA = "awJo6rH0Cv3ZtIV6LnbPGg";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test method, so this list starts empty in each test and
     * its size counts only that test's callbacks.
     */
    private final List<String> outcomes = new ArrayList<>();
    private NestToken token;
    private NestAPI nest;

    @Before
    public void setUp() throws Exception {
        // Reset runs first so that the token and the signed-in NestAPI below are made after the
        // reset, not before it.
        StandIns.reset();
        token = StandIns.token();
        nest = StandIns.signedIn(context, token);
    }

    @Test
    public void structureAndCameraWritesReachTheApi() throws Exception {
        nest.getStructureSetter().setAway(StandIns.HOME, "away", callback());
        nest.getCameraSetter().setIsStreaming(CAMERA, false, callback());
        nest.getStructureSetter().setEta(StandIns.HOME, new Structure.ETA("trip-1",
                "2026-12-16T18:00:00.000Z", "2026-12-16T18:30:00.000Z"), callback());
        // All three writes report through callbacks, so the test waits until exactly three
        // outcomes exist before reading any stored value.
        StandIns.waitFor(() -> outcomes.size() == 3);
        assertEquals("[ok, ok, ok]", outcomes.toString());
        assertEquals("away", StandIns.value("structures/" + StandIns.HOME + "/away"));
        assertEquals(false, StandIns.value("devices/cameras/" + CAMERA + "/is_streaming"));
        assertTrue(StandIns.value("structures/" + StandIns.HOME + "/eta").toString().contains("\"trip_id\":\"trip-1\""));

        // the writes without a callback, checked by a write with one that follows them
        nest.getStructureSetter().setAway(StandIns.HOME, "home");
        nest.getCameraSetter().setIsStreaming(CAMERA, true);
        nest.getStructureSetter().setEta(StandIns.HOME, new Structure.ETA("trip-2", "a", "b"));
        nest.getStructureSetter().setAway(StandIns.HOME, "home", callback());
        // The first three writes have no callback, so the count rises from 3 to 4 only when the
        // final setAway reports.
        StandIns.waitFor(() -> outcomes.size() == 4);
        assertEquals("home", StandIns.value("structures/" + StandIns.HOME + "/away"));
        assertEquals(true, StandIns.value("devices/cameras/" + CAMERA + "/is_streaming"));
        assertTrue(StandIns.value("structures/" + StandIns.HOME + "/eta").toString().contains("trip-2"));
    }

    @Test
    public void aRefusedWriteReportsTheServersError() throws Exception {
        nest.getStructureSetter().setAway("no-such-structure", "away", callback());
        nest.getCameraSetter().setIsStreaming("no-such-camera", true, callback());
        StandIns.waitFor(() -> outcomes.size() == 2);
        // Both writes target ids that do not exist; onFailure records each exception's message,
        // giving "Permission denied" twice.
        assertEquals("[Permission denied, Permission denied]", outcomes.toString());
    }

    @Test
    public void theMetadataListenerHearsTheMetadata() throws Exception {
        // A one-element array lets the anonymous listener store the update, since the local
        // variable itself must stay effectively final.
        final Metadata[] metadata = new Metadata[1];
        NestListener.MetadataListener listener = new NestListener.MetadataListener() {
            @Override
            public void onUpdate(Metadata update) {
                metadata[0] = update;
            }
        };
        nest.addMetadataListener(listener);
        StandIns.waitFor(() -> metadata[0] != null);
        // The listener is removed once the first update is captured, so later updates cannot
        // replace the one being checked.
        nest.removeListener(listener);
        assertEquals(token.getToken(), metadata[0].getAccessToken());
        assertEquals(1, metadata[0].getClientVersion());
    }

    private Callback callback() {
        return new Callback() {
            @Override
            public void onSuccess() {
                outcomes.add("ok");
            }

            @Override
            public void onFailure(NestException exception) {
                // Storing only the message lets a test compare the whole list as a string, such as
                // "[ok, ok, ok]".
                outcomes.add(exception.getMessage());
            }
        };
    }
}
