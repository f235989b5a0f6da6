/*
 * Runs on the positive click of the terms prompt, whose view it holds to read the checkbox, then
 * starts the upload with true.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.melvitor.documentscanner.PDFManageActivity;

/**
 * OCR terms accepted: remembers "don't show again" when ticked and goes on with the OCR upload.
 */
public class TermsAcceptListener implements DialogInterface.OnClickListener {
	private final PDFManageActivity activity;
	private final View promptView;

	public TermsAcceptListener(PDFManageActivity activity, View promptView) {
		this.activity = activity;
		this.promptView = promptView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (((CheckBox) promptView.findViewById(ViewIds.dont_show_again)).isChecked()) {
			// getPreferences is per activity, so the flag is kept with PDFManageActivity; the
			// upload below runs whether or not the box is ticked.
			activity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("dontShowAgain", true).commit();
		}
		PDFManageActivity.startUploadFor(activity, true);
	}
}
