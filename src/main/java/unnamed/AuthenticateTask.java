/*
 * Chooses the next sign-in step off the main thread and acts on it on the UI thread.
 * doInBackground stores a new provider and the stored client on the activity. It returns 1 when a
 * token exists and no new sign-in was asked for, and otherwise probes the sign-in page.
 * onPostExecute removes dialog 0 and then uploads, shows dialog 3, or loads the sign-in page while
 * watching for the redirect to the verified URL.
 */
package unnamed;

import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvitor.documentscanner.UploadActivity;

import java.io.IOException;
import java.net.URL;

/**
 * Signs in for UploadActivity: with a stored token it hands on to the upload, else it shows the
 * server's sign-in page and passes the verification that comes back to the activity.
 */
public class AuthenticateTask extends AsyncTask<Boolean, Void, Integer> {
	private final UploadActivity activity;

	public AuthenticateTask(UploadActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		UploadActivity.showDialogFor(activity, 0);
	}

	/** Returns 0 to sign in, 1 to upload, 3 when the sign-in page can't be loaded. */
	@Override
	protected Integer doInBackground(Boolean... reauthenticate) {
		// Both activity fields are written here and read later by onPostExecute and the web view
		// client, so they are set before any branch returns.
		AuthProvider provider = activity.authProvider = new AuthProvider(activity);
		activity.authClient = provider.getClient(UploadActivity.getPrefs(activity));
		if (!reauthenticate[0] && activity.authClient.token.length() > 0) {
			return 1;
		}
		try {
			// Opening and closing the stream only checks that the page is reachable; nothing is
			// read from it.
			new URL(provider.getSignInUrl()).openStream().close();
			return 0;
		} catch (IOException e) {
			return 3;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		activity.removeDialog(0);
		if (result == 1) {
			UploadActivity.uploadFor(activity);
		} else if (result == 3) {
			UploadActivity.showDialogFor(activity, 3);
		} else {
			WebView webView = UploadActivity.getWebView(activity);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Any URL that does not start with the verified URL loads normally in the web
					// view.
					if (!url.startsWith(activity.authProvider.getVerifiedUrl())) {
						return false;
					}
					String code = Uri.parse(url).getQueryParameter("code");
					// A redirect without a code parameter shows dialog 2 instead of verifying.
					if (code == null) {
						UploadActivity.showDialogFor(activity, 2);
					} else {
						UploadActivity.verifyWith(activity, code);
					}
					// Returning true stops the web view from loading the verified URL itself.
					return true;
				}
			});
			webView.loadUrl(activity.authProvider.getSignInUrl());
		}
	}
}
