/*
 * Resolves the upload server's base URL once per instance, from the static override or from the
 * R.upload_server string, and builds every endpoint URL from it. getClient rebuilds a client from
 * the stored preferences. exchange posts a verification to /token and builds a client from the
 * first line of the reply.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sign-in at the upload server: its sign-in page and the exchange of the verification for a
 * token and a secret.
 */
public class AuthProvider {
	/** The server when it is not the one that R.upload_server names (tests set it). */
	public static String server;

	final String url;

	public AuthProvider(Context context) {
		// The override is read here, so it must be set before a provider is constructed to take
		// effect.
		url = server != null ? server : context.getString(R.upload_server);
	}

	public String getSignInUrl() {
		return url + "/signin";
	}

	/** Where the sign-in page sends the verification, as ?code=... */
	public String getVerifiedUrl() {
		return url + "/verified";
	}

	/** The client of the stored token, which may be empty. */
	public AuthClient getClient(SharedPreferences prefs) {
		// Missing preferences give an empty token, which callers test to decide whether to sign
		// in.
		return new AuthClient(url, prefs.getString("token", ""), prefs.getString("secret", ""));
	}

	public AuthClient exchange(String verification) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url + "/token").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(verification.getBytes("UTF-8"));
		// The reply line is split on spaces into the token and then the secret; the line "abc xyz"
		// yields token abc and secret xyz.
		String[] reply = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))
				.readLine().split(" ");
		return new AuthClient(url, reply[0], reply[1]);
	}
}
