/*
 * Shows a dialog with the given message string id and a single OK button that only closes it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Plain alerts.
 */
public class Alerts {
	public static void show(Activity activity, int messageId) {
		new AlertDialog.Builder(activity).setMessage(messageId)
				.setNeutralButton(android.R.string.ok, null).show();
	}
}
