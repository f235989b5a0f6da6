/*
 * Runs three steps on the calling thread, all through static accessors of the held activity:
 * reload the pages, select the last one, then hand over to NextPageRunnable.
 */
package unnamed;

import com.melvitor.documentscanner.PDFCreationActivity;

/**
 * Auto advance once more after it failed: reloads the pages and goes on from the last one.
 */
public class RetryRunnable implements Runnable {
	private final PDFCreationActivity activity;

	public RetryRunnable(PDFCreationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		PDFCreationActivity.refresh(activity);
		PDFCreationActivity.setSelectedIndex(activity,
				PDFCreationActivity.getDocumentManager(activity).getPageCount() - 1);
		new NextPageRunnable(activity).run();
	}
}
