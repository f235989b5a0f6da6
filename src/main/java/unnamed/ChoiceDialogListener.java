/*
 * Maps the buttons of a choice dialog to actions on PDFCreationActivity. The positive button calls
 * setFirstUseDone and then opens the camera, and the neutral button only opens the camera. Any
 * other button is handled as a cancel. A cancel, from a button or the back key, finishes the
 * activity only in quick mode.
 */
package unnamed;

import android.content.DialogInterface;

import com.melvitor.documentscanner.PDFCreationActivity;

/**
 * Dialog 12, after captures that left no picture: use the built-in camera from now on, try again
 * or give up (which in quick mode closes the screen).
 */
public class ChoiceDialogListener implements DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener {
	private final PDFCreationActivity activity;

	public ChoiceDialogListener(PDFCreationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			PDFCreationActivity.setFirstUseDone(activity);
			PDFCreationActivity.openCamera(activity);
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			PDFCreationActivity.openCamera(activity);
		} else {
			// The negative button shares onCancel, so both ways of declining behave the same.
			onCancel(dialog);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (PDFCreationActivity.isQuickMode(activity)) {
			activity.finish();
		}
	}
}
