/*
 * handleItem maps a selected menu item id to showDialog with a fixed id, or to starting the
 * settings screen. For any other item it returns false, so the activity can handle the item
 * itself. The create methods build plain dialogs with a title, a message and an OK button that
 * only closes them.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;

import com.melvitor.documentscanner.SettingsActivity;

/**
 * The options menu of both screens: help (dialog 1), about (3), changelog (4) and settings.
 */
public class MenuHandler {
	public static boolean handleItem(Activity activity, MenuItem item) {
		int id = item.getItemId();
		if (id == ViewIds.menu_help) {
			activity.showDialog(1);
		} else if (id == ViewIds.menu_about) {
			activity.showDialog(3);
		} else if (id == ViewIds.menu_changelog) {
			activity.showDialog(4);
		} else if (id == ViewIds.menu_settings) {
			activity.startActivity(new Intent(activity, SettingsActivity.class));
		} else {
			// false tells the caller that the item was not handled here.
			return false;
		}
		return true;
	}

	public static Dialog createHelpDialog(Activity activity) {
		return createDialog(activity, R.help, R.help_message);
	}

	public static Dialog createAboutDialog(Activity activity) {
		return createDialog(activity, R.about, R.about_message);
	}

	public static Dialog createChangelogDialog(Activity activity) {
		return createDialog(activity, R.changelog, R.changelog_message);
	}

	private static Dialog createDialog(Activity activity, int title, int message) {
		return new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
