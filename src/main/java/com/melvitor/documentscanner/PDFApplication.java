/*
 * Sets up process-wide state when the app starts and handles crashes. onCreate picks a validity
 * period from the distribution channel resource, overrides it when a stored key flag is set, and
 * installs this object as the default handler for uncaught exceptions. On a crash it reports the
 * throwable, then shows a message, the crash screen or nothing, and kills the process.
 */
package com.melvitor.documentscanner;

import android.app.Application;
import android.content.Intent;

import unnamed.ScannerUtils;

public class PDFApplication extends Application implements
		Thread.UncaughtExceptionHandler {
	/**
	 * Static, so any code in the process reads the value chosen in onCreate; it stays 0 until
	 * onCreate runs.
	 */
	public static int validityDays = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		String device = getString(unnamed.R.distribution_channel);

		if ("trial".equals(device)) {
			validityDays = 60;
		} else if ("vcast".equals(device)) {
			validityDays = 129;
		} else if ("amazon".equals(device)) {
			validityDays = 257;
		} else if ("amazon_trial".equals(device)) {
			validityDays = 316;
		} else {
			validityDays = 3;
		}

		boolean entered = this.getSharedPreferences("key_expiration",
				MODE_PRIVATE).getBoolean("valid_key", false);
		// A stored valid key replaces whichever channel value was picked above, so this check must
		// come after the channel branch.
		if (entered)
			validityDays = 9;

		try {
			Thread.setDefaultUncaughtExceptionHandler(this);
		} catch (Throwable t) {
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// Reported before any UI decision, so filtered crashes such as the detached-view case are
		// still recorded.
		ScannerUtils.reportCrash(this, throwable, false, true);

		// A view that is no longer attached does not bring up the crash screen
		if (!(throwable instanceof IllegalArgumentException)
				|| throwable.getMessage() == null
				|| !throwable.getMessage().contains("View not attached")) {
			if (throwable instanceof SecurityException
					&& throwable.getMessage() != null
					&& throwable
							.getMessage()
							.contains("com.adobe.reader/.ARSendForSignature")) {
				ScannerUtils
						.showMessage(this,
								"Latest Adobe Reader has a bug where it refuses to let other apps start the viewer. "
										+ "Please contact Adobe to fix this problem or use another viewer.");
			} else {
				startActivity(new Intent(this, CrashActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}

		// Every path ends here, so the previously installed default handler is never called and
		// the process always dies after reporting.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
