package com.caltanix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * The sign-in screen that {@link NestAPI#launchAuthFlow} opens. It shows the Nest sign-in page;
 * the page's redirect to the product's redirect URL carries a code, which is exchanged at the token
 * endpoint. The result is RESULT_OK with the token (none if the exchange failed), or RESULT_CANCELED
 * when the user goes back or the redirect carries no code.
 */
public class NestAuthActivity extends Activity {
	static final String KEY_CLIENT_ID = "nest_client_id";
	static final String KEY_CLIENT_SECRET = "nest_client_secret";
	static final String KEY_REDIRECT_URL = "nest_redirect_url";
	static final String KEY_ACCESS_TOKEN = "nest_access_token";

	/**
	 * The sign-in page and the token endpoint; the system properties nest.auth.url and
	 * nest.token.url point them elsewhere.
	 */
	private static final String AUTH_URL = System.getProperty("nest.auth.url", "https://home.nest.com/login/oauth2");
	private static final String TOKEN_URL = System.getProperty("nest.token.url", "https://api.home.nest.com/oauth2/access_token");

	private View mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nest_auth_webview_layout);
		mProgress = findViewById(R.id.webview_progress);

		final Intent intent = getIntent();
		final String redirectUrl = intent.getStringExtra(KEY_REDIRECT_URL);
		WebView webView = findViewById(R.id.auth_webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(redirectUrl)) {
					return false;
				}
				String code = Uri.parse(url).getQueryParameter("code");
				if (code == null) {
					setResult(RESULT_CANCELED);
					finish();
				} else {
					mProgress.setVisibility(View.VISIBLE);
					new TokenTask(intent.getStringExtra(KEY_CLIENT_ID), intent.getStringExtra(KEY_CLIENT_SECRET)).execute(code);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mProgress.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(Uri.parse(AUTH_URL).buildUpon()
				.appendQueryParameter("client_id", intent.getStringExtra(KEY_CLIENT_ID))
				.appendQueryParameter("state", UUID.randomUUID().toString())
				.build().toString());
	}

	/**
	 * Exchanges the code for a token; null when the endpoint refuses it or cannot be reached.
	 */
	private class TokenTask extends AsyncTask<String, Void, NestToken> {
		private final String mClientId;
		private final String mClientSecret;

		TokenTask(String clientId, String clientSecret) {
			mClientId = clientId;
			mClientSecret = clientSecret;
		}

		@Override
		protected NestToken doInBackground(String... codes) {
			try {
				String body = new Uri.Builder()
						.appendQueryParameter("code", codes[0])
						.appendQueryParameter("client_id", mClientId)
						.appendQueryParameter("client_secret", mClientSecret)
						.appendQueryParameter("grant_type", "authorization_code")
						.build().getEncodedQuery();
				HttpURLConnection connection = (HttpURLConnection) new URL(TOKEN_URL).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes("UTF-8"));
				}
				StringBuilder response = new StringBuilder();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
				}
				JSONObject json = new JSONObject(response.toString());
				return new NestToken(json.getString("access_token"), json.getLong("expires_in"));
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(NestToken token) {
			Intent data = new Intent();
			if (token != null) {
				data.putExtra(KEY_ACCESS_TOKEN, token);
			}
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
