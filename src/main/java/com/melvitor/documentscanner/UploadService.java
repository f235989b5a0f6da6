/*
 * Handles each upload request on the IntentService worker thread. It loads the stored client, and
 * replaces it with a freshly exchanged one when the intent carries a verification. It then uploads
 * the named file and maps the HTTP status to a message id. The id goes through handler to the main
 * looper, where handleMessage shows it, because the worker thread cannot show UI.
 */
package com.melvitor.documentscanner;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

import unnamed.AuthClient;
import unnamed.AuthProvider;
import unnamed.R;
import unnamed.ScannerUtils;

/**
 * Uploads a PDF off the main thread, after exchanging a verification for a token when it has
 * one, and tells the user the outcome. A refused token is cleared.
 */
public class UploadService extends IntentService implements Handler.Callback {
	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread even though the message is
	 * sent from the worker.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), this);

	public UploadService() {
		super("UploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences prefs = getSharedPreferences("authentication_google", 0);
		AuthProvider provider = new AuthProvider(this);
		// The failure message is the default, so an exception or any status other than 200, 401
		// and 403 reports failure.
		int message = R.upload_failed_message;
		try {
			AuthClient client = provider.getClient(prefs);
			if ("com.melvitor.documentscanner.ACTION_VERIFY".equals(intent.getAction())) {
				client = provider.exchange(intent.getStringExtra("com.melvitor.documentscanner.EXTRA_VERIFY"));
				// commit writes synchronously, so the new token and secret are stored before the
				// upload begins and later requests reuse them.
				prefs.edit().putString("token", client.token).putString("secret", client.secret).commit();
			}
			int status = client.upload(
					new File(intent.getStringExtra("com.melvitor.documentscanner.EXTRA_FILENAME")),
					intent.getBooleanExtra("com.melvitor.documentscanner.EXTRA_OCR", false));
			// Status 401 or 403 means the token was refused; the credentials are cleared, so the
			// next attempt signs in again.
			if (status == 401 || status == 403) {
				UploadActivity.clearGoogleCredentials(this);
				message = R.upload_refused;
			} else if (status == 200) {
				message = R.upload_success;
			}
		} catch (Exception e) {
			// The user still gets the failure message below, because message keeps its default.
			ScannerUtils.reportError(this, e, false);
		}
		handler.obtainMessage(message).sendToTarget();
	}

	/** Shows the outcome on the main thread. */
	public boolean handleMessage(Message msg) {
		ScannerUtils.showMessage(this, msg.what);
		return true;
	}
}
