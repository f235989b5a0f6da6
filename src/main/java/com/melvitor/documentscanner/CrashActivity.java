/*
 * Reads the kept crash report into report while the activity is created. It then shows that text
 * in a dialog below the crash message, and the positive button starts an e-mail intent carrying
 * the same text. Dismissing the dialog by any route finishes the activity.
 */
package com.melvitor.documentscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.IOException;

import unnamed.EmailIntents;
import unnamed.R;
import unnamed.ScannerUtils;

/**
 * Says that the app stopped, shows the report that ScannerUtils.reportCrash kept and offers to
 * send it by e-mail.
 */
public class CrashActivity extends Activity implements DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener {
	/**
	 * Starts empty, so a missing or unreadable report still gives a dialog and an e-mail with an
	 * empty body.
	 */
	private String report = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A read failure is ignored; the dialog then shows only the crash message.
		try {
			FileInputStream in = new FileInputStream(ScannerUtils.getCrashReport(this));
			report = new String(in.readAllBytes(), "UTF-8");
			in.close();
		} catch (IOException ignored) {
		}
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.app_name)
				.setMessage(getString(R.crash_message) + "\n\n" + report)
				.setPositiveButton(R.send_report, this).setNegativeButton(android.R.string.cancel, null).create();
		// Finishing on dismiss instead of on each button covers the send button, the cancel button
		// and the back key alike.
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		startActivity(EmailIntents.compose("contact@mailbox.example", "Document Scanner: Crash Report", report));
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}
}
