/*
 * Presents the actions for one finished PDF, named by the EXTRA_NAME extra and resolved through
 * DocumentManager to a file, and sends that file to other apps, the upload screen, a viewer or a
 * DocumentTask. Each action that expects a reply is started with a request code made of its share
 * mode OR-ed with requestFlags, and onActivityResult strips the NON_INTERACTIVE bit again to tell
 * which action finished. When started non-interactively, onCreate runs the action chosen by the
 * stored share mode at once, and a successful reply then closes the activity. When a target app is
 * missing, a managed dialog is shown, and onCreateDialog maps its id to an install prompt.
 */
package com.melvitor.documentscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;

import unnamed.Alerts;
import unnamed.AppInstallListener;
import unnamed.DocumentManager;
import unnamed.DocumentTask;
import unnamed.Drawables;
import unnamed.GalleryHelper;
import unnamed.ViewIds;
import unnamed.Layouts;
import unnamed.MenuHandler;
import unnamed.Menus;
import unnamed.Platform;
import unnamed.R;
import unnamed.ScannerUtils;
import unnamed.TermsAcceptListener;
import unnamed.ViewerDownloadListener;

/*
 * Handles a finished document: uploading, opening in a viewer, and sharing.
 */
public class PDFManageActivity extends Activity implements OnClickListener {
	/**
	 * PDF resolved in onCreate; every share, open and upload action reads it, so they rely on
	 * onCreate having got past the IOException return.
	 */
	public File documentFile;
	private String documentName;
	/**
	 * Holds NON_INTERACTIVE or 0 and is OR-ed into request codes; for example an upload started
	 * non-interactively uses 4 | 0x1000 = 0x1004.
	 */
	private int requestFlags = 0;
	private static final int REQUEST_UPLOAD = 4;
	// Request code flag for the non-interactive mode
	private static final int NON_INTERACTIVE = 0x1000;

	/**
	 * Parses the share mode preference, stored as a string, into an int; a missing entry gives the
	 * default "0" and a non-numeric one falls back to 0, which both share-mode switches send to
	 * their default branch.
	 */
	public static final int loadShareMode(Activity ctx) {
		int mode = 0;
		try {
			mode = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(
					ctx).getString(ctx.getString(R.share_mode_key), "0"));
		} catch (NumberFormatException e) {
			// Use default if unable to read
		}
		return mode;
	}

	/**
	 * Maps the stored share mode to a drawable id for its action; modes 4 and 8 (plain and OCR
	 * upload, as onCreate runs them) share one icon, and any unmatched mode, including the
	 * fallback 0, yields 0.
	 */
	public static final int getShareIconId(Activity ctx) {
		int shareIcon;
		switch (loadShareMode(ctx)) {
		case 128:
			shareIcon = Drawables.ic_refresh;
			break;

		case BOX_NET:
			shareIcon = Drawables.ic_box;
			break;

		case BREEZYPRINT:
			shareIcon = Drawables.ic_breezy;
			break;

		case 2048:
			shareIcon = Drawables.ic_print;
			break;

		case 1024:
			shareIcon = android.R.drawable.ic_menu_share;
			break;

		case DROPBOX:
			shareIcon = Drawables.ic_dropbox;
			break;

		case EVERNOTE:
			shareIcon = Drawables.ic_evernote;
			break;

		case 4:
		case 8:
			shareIcon = Drawables.ic_upload;
			break;

		case CLOUDPRINT:
			shareIcon = Drawables.ic_cloudprint;
			break;

		case 2:
			shareIcon = Drawables.ic_email;
			break;

		default:
			shareIcon = 0;
			break;
		}
		return shareIcon;
	}

	/**
	 * Static entry points let other classes show and hide the progress dialog, id 10, which
	 * onCreateDialog builds.
	 */
	public static void showProgress(PDFManageActivity a) {
		a.showProgressDialog();
	}

	private void showProgressDialog() {
		showDialog(10);
	}

	public static void hideProgress(PDFManageActivity a) {
		a.dismissProgressDialog();
	}

	/**
	 * dismissDialog throws when dialog 10 was never shown, so the call is wrapped; it runs from
	 * onPause and onStop as well as hideProgress, and a repeated dismissal does no harm.
	 */
	private void dismissProgressDialog() {
		try {
			dismissDialog(10);
		} catch (Throwable ex) {
			// Ignore if already dismissed
		}
	}

	@Override
	protected void onPause() {
		dismissProgressDialog();
		super.onPause();
	}

	@Override
	protected void onStop() {
		dismissProgressDialog();
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		ScannerUtils.setupActivity(this);

		// The document name from the launching intent selects the PDF; if DocumentManager can't
		// open it, the error is reported and the activity ends before any view is set up.
		documentName = getIntent().getStringExtra("com.melvitor.documentscanner.EXTRA_NAME");
		try {
			documentFile = DocumentManager.open(this, documentName).getPdfFile();
		} catch (IOException e) {
			ScannerUtils.reportError(this, e, true);
			finish();
			return;
		}

		setTitle(ScannerUtils.formatTitle(this, documentName));

		setContentView(Layouts.pdf_manage);

		// The helper is created only on DONUT and later; older versions pass null to
		// bindClicksRecursive, which wires this activity as click listener through the button
		// container.
		GalleryHelper ghelper = null;
		if (Platform.sdkVersion >= Build.VERSION_CODES.DONUT) {
			ghelper = new GalleryHelper();
		}

		PDFCreationActivity.bindClicksRecursive((LinearLayout) findViewById(ViewIds.button_container),
				this, ghelper);

		if (!Platform.cloudAppsSupported) {
			findViewById(ViewIds.evernote_button).setVisibility(View.GONE);
			findViewById(ViewIds.box_button).setVisibility(View.GONE);
		}

		// On DONUT and earlier the three print views are hidden; should one lookup fail, the catch
		// swallows it and the later hides in this block are skipped.
		if (Platform.sdkVersion <= Build.VERSION_CODES.DONUT) {
			// Hide the print options on older Android versions
			try {
				findViewById(ViewIds.cloudprint_button).setVisibility(View.GONE);
				findViewById(ViewIds.breezy_button).setVisibility(View.GONE);
				findViewById(ViewIds.print_options).setVisibility(View.GONE);
			} catch (Exception e) {
			}
		}

		// The boolean extra becomes the NON_INTERACTIVE bit, so requestFlags is either 0 or 0x1000
		// at this point.
		requestFlags |= getIntent().getBooleanExtra("com.melvitor.documentscanner.NON_INTERACTIVE", false)
				? NON_INTERACTIVE : 0;

		// -805 marks the extra as absent. A result passed in this way is fed to onActivityResult
		// as an upload reply, and the extra is removed first so later reads of this intent don't
		// replay it.
		int remoteResult = getIntent().getIntExtra("com.melvitor.documentscanner.EXTRA_RESULT", -805);
		if (remoteResult != -805) {
			getIntent().removeExtra("com.melvitor.documentscanner.EXTRA_RESULT");
			onActivityResult(REQUEST_UPLOAD | requestFlags, remoteResult, null);
		}

		// Only act on the share mode automatically in non-interactive mode
		if (requestFlags != 0 && icicle == null) {
			// Runs only on a fresh start (no saved state), so a recreated activity doesn't repeat
			// the action. Modes 128 and 2 finish right away because their actions expect no reply
			// here; unknown modes clear requestFlags so later manual actions won't close the
			// activity.
			switch (loadShareMode(this)) {
			default:
				// Ignored share mode
				requestFlags = 0;
				break;

			case DROPBOX:
				shareToDropbox();
				break;

			case 2048:
				printDocument();
				break;

			case 8:
				startUpload(true);
				break;

			case 4:
				startUpload(false);
				break;

			case 128:
				refreshDocuments();
				finish();
				break;

			case EVERNOTE:
				shareToEvernote();
				break;

			case CLOUDPRINT:
				shareToCloudPrint();
				break;

			case 2:
				emailDocument();
				finish();
				break;

			case 1024:
				shareWithChooser();
				break;

			case BREEZYPRINT:
				shareToBreezy();
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; the OCR upload first shows the terms prompt, dialog 12, unless
		// the activity preference dontShowAgain is set.
		if (v.getId() == ViewIds.email_button) {
			emailDocument();
		} else if (v.getId() == ViewIds.open_button) {
			openDocument();
		} else if (v.getId() == ViewIds.refresh_button) {
			refreshDocuments();
		} else if (v.getId() == ViewIds.share_any_button) {
			shareWithAnyApp();
		} else if (v.getId() == ViewIds.upload_button) {
			startUpload(false);
		} else if (v.getId() == ViewIds.upload_ocr_button) {
			if (shouldShowPrompt()) {
				showDialog(12);
			} else {
				startUpload(true);
			}
		} else if (v.getId() == ViewIds.dropbox_button) {
			shareToDropbox();
		} else if (v.getId() == ViewIds.evernote_button) {
			shareToEvernote();
		} else if (v.getId() == ViewIds.box_button) {
			shareToBox();
		} else if (v.getId() == ViewIds.share_button) {
			shareWithChooser();
		} else if (v.getId() == ViewIds.print_button) {
			printDocument();
		} else if (v.getId() == ViewIds.cloudprint_button) {
			shareToCloudPrint();
		} else if (v.getId() == ViewIds.breezy_button) {
			shareToBreezy();
		}
	}

	public static void startUploadFor(PDFManageActivity a, boolean ocr) {
		a.startUpload(ocr);
	}

	/**
	 * Non-OCR uploads on ECLAIR_MR1 and later go to the external docs app with request code 512
	 * and install prompt 16. OCR uploads, and every upload on older versions, go to UploadActivity
	 * with the file path, name and OCR flag, and its reply returns under REQUEST_UPLOAD.
	 */
	private void startUpload(boolean ocr) {
		if (Platform.sdkVersion >= Build.VERSION_CODES.ECLAIR_MR1 && !ocr) {
			shareTo("com.google.android.apps.docs",
					GOOGLE_DOCS, 16);
			return;
		}
		startActivityForResult(new Intent(this, UploadActivity.class)
				.putExtra("com.melvitor.documentscanner.EXTRA_FILENAME", documentFile.getAbsolutePath())
				.putExtra("com.melvitor.documentscanner.EXTRA_DOCUMENT_NAME", documentName)
				.putExtra("com.melvitor.documentscanner.EXTRA_OCR", ocr)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET), REQUEST_UPLOAD | requestFlags);
	}

	/**
	 * Each wrapper passes a target package, the share mode used as request code, and the
	 * onCreateDialog id of that app's install prompt.
	 */
	private void shareToDropbox() {
		shareTo("com.dropbox.android", DROPBOX, 11);
	}

	private void shareToEvernote() {
		shareTo("com.evernote", EVERNOTE, 14);
	}

	private void shareToCloudPrint() {
		shareTo("com.pauloslf.cloudprint", CLOUDPRINT, 19);
	}

	private void shareToBreezy() {
		shareTo("com.breezy.android", BREEZYPRINT, 20);
	}

	private void shareToBox() {
		shareTo("com.box.android", BOX_NET, 15);
	}

	/**
	 * Share modes double as request-code bits; onActivityResult treats a reply as a finished share
	 * when its bit lies in the 0x3260 mask, e.g. 32 & 0x3260 = 32.
	 */
	private static final int DROPBOX = 32, BOX_NET = 256,
			GOOGLE_DOCS = 512, EVERNOTE = 64, CLOUDPRINT = 4096;
	private static final int BREEZYPRINT = 8192;

	/**
	 * Sends the PDF with ACTION_SEND aimed at packageName. If ScannerUtils.setTargetPackage
	 * returns false, or no activity handles the intent, the install prompt promptId is shown
	 * instead. The request code is shareMode | requestFlags, e.g. 32 | 0x1000 = 0x1020 in
	 * non-interactive mode.
	 */
	private final void shareTo(String packageName, int shareMode, int promptId) {
		Uri docUri = Uri.fromFile(documentFile);
		Intent intent = new Intent(Intent.ACTION_SEND)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.putExtra(Intent.EXTRA_STREAM, docUri);
		intent.setType("application/pdf");
		boolean shown = ScannerUtils.setTargetPackage(intent, packageName, getPackageManager());
		if (shown) {
			try {
				startActivityForResult(intent, shareMode | requestFlags);
			} catch (ActivityNotFoundException e) {
				shown = false;
			}
		}
		if (!shown) {
			showDialog(promptId);
		}
	}

	/**
	 * Lets the user pick any app that accepts a PDF; the reply comes back under 0x400, the 1024
	 * share mode, and dialog 17 is shown when nothing can handle the chooser.
	 */
	private final void shareWithChooser() {
		Uri docUri = Uri.fromFile(documentFile);
		Intent intent = new Intent(Intent.ACTION_SEND)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.putExtra(Intent.EXTRA_STREAM, docUri);
		intent.setType("application/pdf");
		Intent chooserIntent = Intent.createChooser(intent,
				getString(R.share_chooser_title));
		try {
			startActivityForResult(chooserIntent, 0x400 | requestFlags);
		} catch (ActivityNotFoundException e) {
			showDialog(17);
		}
	}

	/**
	 * Shows the print notice, then hands the work to a DocumentTask with a fixed string argument;
	 * refreshDocuments runs the same task with no argument.
	 */
	private void printDocument() {
		ScannerUtils.showMessage(
				this,
				getString(R.print_message));

		new DocumentTask(this).execute("pdf-document-scanner");
	}

	/**
	 * Process results from sub-activities (expected to be successful/failure
	 * result codes)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignore the non-interactive mode
		int attemptedShare = requestCode & ~NON_INTERACTIVE;
		// An upload reply is recognised after masking, e.g. 0x1004 & ~0x1000 = 4. Result 2 is the
		// no-connection code UploadActivity sets, 15 means it queued the work in UploadService, 3
		// shows dialog 13, and any other code counts as a failure. With NON_INTERACTIVE set,
		// success or queueing also finishes the activity.
		if (attemptedShare == REQUEST_UPLOAD) {
			switch (resultCode) {
			case RESULT_OK:
				ScannerUtils.showMessage(this, R.upload_success);
				if ((requestCode & NON_INTERACTIVE) != 0) {
					// Close the Activity when in non-interactive mode
					finish();
				}
				break;
			case 2:
				AlertDialog.Builder builder = new AlertDialog.Builder(
						this);
				builder.setTitle(R.no_connection_title);
				builder.setMessage(R.no_connection_message);
				builder.setNeutralButton(
						android.R.string.ok,
						null);
				builder.show();
				break;
			case 3:
				showDialog(13);
				break;
			case 15:
				// The upload was handed to the upload service
				ScannerUtils.showMessage(this, R.upload_queued);
				if ((requestCode & NON_INTERACTIVE) != 0) {
					// Close the Activity when in non-interactive mode
					finish();
				}
				break;
			default:
				// If any other result is returned, we just assume a failure.
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.upload_failed_title);
				builder.setMessage(R.upload_failed_message);
				builder.setNeutralButton(
						android.R.string.ok,
						null);
				builder.show();
				break;
			}
		} else if ((attemptedShare & 0x3260) != 0
				&& resultCode != RESULT_CANCELED) {
			// Notify the user when another app returned a result
			Alerts.show(this, R.share_result);
			// Reached only for a share reply whose bit lies in 0x3260 and whose result isn't
			// RESULT_CANCELED; in non-interactive mode such a reply also ends the activity.
			if ((requestCode & NON_INTERACTIVE) != 0) {
				// Close the Activity when in non-interactive mode
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Menu actions

	private void openDocument() {
		// Opens the PDF in any viewer; any failure to start one, not just a missing activity,
		// shows a dialog whose positive button goes to ViewerDownloadListener.
		Intent intent = new Intent(Intent.ACTION_VIEW)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.setDataAndType(Uri.fromFile(documentFile), "application/pdf");
		try {
			startActivity(intent);
		} catch (Throwable ex) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.no_viewer_message);
			builder.setTitle(R.no_viewer_title);
			builder.setPositiveButton(R.find_viewer, new ViewerDownloadListener(this));
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();
		}
	}

	private void refreshDocuments() {
		new DocumentTask(this).execute();
	}

	/**
	 * Unlike the other share actions this uses a wildcard type and plain startActivity, so its
	 * reply never reaches onActivityResult.
	 */
	private void shareWithAnyApp() {
		Uri docUri = Uri.fromFile(documentFile);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, docUri);
		intent.setType("*/*");
		startActivity(intent);
	}

	/**
	 * The file name becomes the subject; started without a request code, so no result message
	 * follows.
	 */
	private void emailDocument() {
		Uri docUri = Uri.fromFile(documentFile);
		Intent intent = new Intent(Intent.ACTION_SEND)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.putExtra(Intent.EXTRA_STREAM, docUri);
		intent.putExtra(Intent.EXTRA_SUBJECT, documentFile.getName());
		intent.setType("application/pdf");
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(Menus.pdf_manage, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items MenuHandler doesn't claim fall through to the default handling.
		return MenuHandler.handleItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: showDialog builds each id here once and reuses it. Ids 11, 14, 15, 16,
		// 19 and 20 match the promptId values given to shareTo; 10 is the progress dialog, 12 the
		// OCR terms prompt, 13 and 17 plain notices, and 1, 3 and 4 come from MenuHandler.
		switch (id) {
		case 1:
			return MenuHandler.createHelpDialog(this);
		case 3:
			return MenuHandler.createAboutDialog(this);
		case 11:
			return createAppDialog("Dropbox", "com.dropbox.android");
		case 13:
			return new AlertDialog.Builder(this)
					.setTitle(R.verify_title)
					.setMessage(R.verify_message)
					.setNeutralButton(
							android.R.string.ok,
							null)
					.create();
		case 14:
			return createAppDialog("Evernote", "com.evernote");
		case 15:
			return createAppDialog("Box.net", "com.box.android");
		case 16:
			return createAppDialog("Google Docs", "com.google.android.apps.docs");
		case 19:
			return createAppDialog("Cloudprint", "com.pauloslf.cloudprint");
		case 17:
			return new AlertDialog.Builder(this)
					.setTitle(R.no_share_app_title)
					.setMessage(R.no_share_app_message)
					.setNeutralButton(
							android.R.string.ok,
							null)
					.create();
		case 20:
			return createAppDialog("Breezy", "com.breezy.android");
		case 4:
			return MenuHandler.createChangelogDialog(this);
        // Non-cancelable, so it stays until dismissProgressDialog runs.
        case 10:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getText(R.please_wait));
            progressDialog.setMessage(getText(R.processing));
            progressDialog
                    .setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(null);
            return progressDialog;
		case 12:
			// Prompt shown before uploading with OCR
			final View promptView = getLayoutInflater().inflate(
					Layouts.terms_dialog,
					null);
			// The inflated terms view is handed to TermsAcceptListener along with the activity, so
			// the OK handler works on the same view shown in the dialog.
			return new AlertDialog.Builder(this)
			.setTitle(R.terms_title)
			.setView(
					promptView)
					.setPositiveButton(
							android.R.string.ok,
							new TermsAcceptListener(this, promptView))
									.create();
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Title, message and install button are all formatted with appName; the install button passes
	 * packageName to AppInstallListener.
	 */
	private AlertDialog createAppDialog(String appName, String packageName) {
		return new AlertDialog.Builder(this)
		.setTitle(
				getString(R.app_missing_title, appName))
				.setMessage(getString(R.app_missing_message, appName))
				.setNegativeButton(
						android.R.string.cancel,
						null)
						.setPositiveButton(
								getString(R.install_app, appName),
								new AppInstallListener(this, packageName)).create();
	}

	/**
	 * Reads dontShowAgain from this activity's own preferences, not the default shared ones used
	 * by loadShareMode; while it is unset or false the OCR terms prompt is shown.
	 */
	private boolean shouldShowPrompt() {
		return !this.getPreferences(Activity.MODE_PRIVATE).getBoolean(
				"dontShowAgain", false);
	}
}
