package com.callanor.harvest;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.callanor.harvest.data.ThermostatDbHelper;
import com.caltanix.sdk.NestAPI;
import com.caltanix.sdk.NestAuthActivity;
import com.caltanix.sdk.NestListener;
import com.caltanix.sdk.NestToken;
import com.caltanix.sdk.Thermostat;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' side of the stand-ins in stubs/ (started by the README's command) and of the host:
 * resets the Nest API stand-in, plays the user's browser on the sign-in screen, and waits for the
 * app's network and background work while running the main looper.
 */
public final class StandIns {
    public static final String NEST_API_URL = System.getProperty("nest.api.url");
    /** The seed's structure. */
    public static final String HOME = "VqFabWH21nwVyd4RWgJgNb292wa7hG_dUwo2i2SG7j3-BOLY0BA4sw";

    private StandIns() {}

    /**
     * Back to the seed data; a new session: the app's shared instances start afresh.
     */
    public static void reset() throws Exception {
        reset(null);
    }

    /**
     * As above, with the data tree given as JSON in place of the seed.
     */
    public static void reset(String tree) throws Exception {
        HttpURLConnection connection = open("POST", NEST_API_URL + "/admin/reset");
        if (tree != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(tree.getBytes("UTF-8"));
        }
        assertEquals(204, connection.getResponseCode());
        clearStatic(NestAPI.class, "sInstance");
        clearStatic(ThermostatDbHelper.class, "sInstance");
    }

    public static void revoke(String token) throws IOException {
        request("DELETE", NEST_API_URL + "/oauth2/access_tokens/" + token);
    }

    /**
     * A token the Nest API accepts, had as the sign-in flow has it, without the screen.
     */
    public static NestToken token() throws Exception {
        HttpURLConnection accept = open("GET", NEST_API_URL + "/login/oauth2/accept?client_id=" + Constants.CLIENT_ID);
        accept.setInstanceFollowRedirects(false);
        String code = Uri.parse(accept.getHeaderField("Location")).getQueryParameter("code");
        HttpURLConnection exchange = open("POST", NEST_API_URL + "/oauth2/access_token?grant_type=authorization_code&code="
                + code + "&client_id=" + Constants.CLIENT_ID + "&client_secret=" + Constants.CLIENT_SECRET);
        JSONObject json = new JSONObject(read(exchange));
        return new NestToken(json.getString("access_token"), json.getLong("expires_in"));
    }

    /**
     * Signs the app's shared session in, as the screens and the service do, and waits until it is.
     */
    public static NestAPI signedIn(Context context, NestToken token) throws Exception {
        NestAPI.setAndroidContext(context);
        final NestAPI nest = NestAPI.getInstance();
        final boolean[] done = new boolean[1];
        nest.authWithToken(token, new MyNestAuthListener(context) {
            @Override
            public void onAuthSuccess() {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return nest;
    }

    /**
     * The thermostats as the signed-in session's listener has them.
     */
    public static ArrayList<Thermostat> thermostats(NestAPI nest) throws Exception {
        final List<ArrayList<Thermostat>> updates = new ArrayList<>();
        NestListener.ThermostatListener listener = updates::add;
        nest.addThermostatListener(listener);
        waitFor(() -> !updates.isEmpty());
        nest.removeListener(listener);
        return updates.get(0);
    }

    /**
     * A thermostat or structure mapped from its fields as the SDK maps the data tree's.
     */
    public static <T> T model(Class<T> type, Object... fields) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            map.put((String) fields[i], fields[i + 1]);
        }
        return new ObjectMapper().convertValue(map, type);
    }

    /**
     * The value at a path of the Nest data tree, as the signed-in session reads it.
     */
    public static Object value(String path) throws Exception {
        final Object[] value = new Object[1];
        final boolean[] done = new boolean[1];
        new Firebase(NEST_API_URL).child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(FirebaseError error) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return value[0];
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 s.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The sign-in screen that the activity opened, as the user sees it: the page is fetched and its
     * Accept (or Deny) link followed as a browser would, and the redirect handed to the screen's
     * WebViewClient. Its result goes back to the activity.
     */
    public static void signIn(Activity activity, String link) throws Exception {
        signIn(activity, link, null);
    }

    /**
     * As above; a redirect, when given, is handed to the WebViewClient in place of the page's.
     */
    public static void signIn(Activity activity, String link, String redirect) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NestAuthActivity.class.getName(), request.intent.getComponent().getClassName());
        ActivityController<NestAuthActivity> controller = Robolectric.buildActivity(NestAuthActivity.class, request.intent).setup();
        NestAuthActivity signInScreen = controller.get();
        WebView webView = (WebView) signInScreen.findViewById(com.caltanix.sdk.R.id.auth_webview);

        String pageUrl = shadowOf(webView).getLastLoadedUrl();
        Matcher href = Pattern.compile("id=\"" + link + "\" href=\"([^\"]+)\"").matcher(read(open("GET", pageUrl)));
        if (!href.find()) {
            fail("No " + link + " link on the sign-in page");
        }
        HttpURLConnection follow = open("GET", new URL(new URL(pageUrl), href.group(1)).toString());
        follow.setInstanceFollowRedirects(false);
        redirect = redirect != null ? redirect : follow.getHeaderField("Location");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);

        waitFor(signInScreen::isFinishing);
        Intent result = shadowOf(signInScreen).getResultIntent();
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(signInScreen).getResultCode(), result);
        controller.destroy();
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static HttpURLConnection open(String method, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }

    private static void request(String method, String url) throws IOException {
        HttpURLConnection connection = open(method, url);
        if (connection.getResponseCode() >= 300) {
            fail(method + " " + url + " answered " + connection.getResponseCode());
        }
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
