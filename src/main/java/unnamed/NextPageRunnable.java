/*
 * Posted to move on after a page: it selects the activity's current index in the gallery,
 * refreshes the navigation and opens the camera. A failure to open the camera is reported and
 * counted with registerAttempt instead of being thrown on.
 */
package unnamed;

import com.melvitor.documentscanner.PDFCreationActivity;

/**
 * Auto advance: shows the selected (last) page and opens the camera for the next one.
 */
public class NextPageRunnable implements Runnable {
	private final PDFCreationActivity activity;

	public NextPageRunnable(PDFCreationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		PDFCreationActivity.getGallery(activity).setSelection(PDFCreationActivity.getSelectedIndex(activity));
		PDFCreationActivity.updateNavigation(activity);
		try {
			PDFCreationActivity.openCamera(activity);
		} catch (Exception error) {
			ScannerUtils.reportError(PDFCreationActivity.getContext(activity), error, false);
			PDFCreationActivity.registerAttempt(activity);
		}
	}
}
