/*
 * Adds nothing but the market search URI; the held activity and all behaviour come from
 * AppInstallListener.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;

/**
 * Dialog 13: looks for an app that edits or views the pages in the market.
 */
public class SetupClickListener extends AppInstallListener {
	public SetupClickListener(Activity activity) {
		super(activity, Uri.parse("market://search?q=image editor"));
	}
}
