/*
 * Same as SetupClickListener but with a search for a PDF viewer; AppInstallListener does the work.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;

/**
 * Looks for a PDF viewer in the market.
 */
public class ViewerDownloadListener extends AppInstallListener {
	public ViewerDownloadListener(Activity activity) {
		super(activity, Uri.parse("market://search?q=pdf viewer"));
	}
}
