/*
 * A dialog button handler that opens a market details URI with ACTION_VIEW; the URI is built once,
 * at construction. When no app can handle that URI, it shows the no-market message. The
 * package-private constructor takes a ready URI instead of a package name.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the market page of an app that is missing.
 */
public class AppInstallListener implements DialogInterface.OnClickListener {
	private final Activity activity;
	private final Uri market;

	public AppInstallListener(Activity activity, String packageName) {
		this(activity, Uri.parse("market://details?id=" + packageName));
	}

	AppInstallListener(Activity activity, Uri market) {
		this.activity = activity;
		this.market = market;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, market));
		} catch (ActivityNotFoundException error) {
			ScannerUtils.showMessage(activity, com.melvitor.documentscanner.R.string.no_market);
		}
	}
}
