/*
 * Hosts the screen where a multi-page scan document is assembled: onCreate opens or creates a
 * document through DocumentManager from the intent's name, binds a page Gallery to a PageAdapter
 * and routes button clicks to handleClick. Pages arrive from the system camera, a custom camera or
 * a picked gallery image, and onActivityResult checks the file, fixes rotation, retries failed
 * captures and may move on to the next page. A set of static accessors lets outside listeners and
 * tasks read and drive the private state. selectedIndex is shared by gallery selection and every
 * per-page action, and quick mode chains capture, edit and share with little user input.
 */
package com.melvitor.documentscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import unnamed.GalleryListener;
import unnamed.PageAdapter;
import unnamed.ShareTask;
import unnamed.PdfBuildTask;
import unnamed.ChoiceDialogListener;
import unnamed.ViewIds;
import unnamed.Layouts;
import unnamed.Menus;
import unnamed.Platform;
import unnamed.ScannerUtils;
import unnamed.RecentFileFilter;
import unnamed.DocumentManager;
import unnamed.ScanPage;
import unnamed.GalleryHelper;
import unnamed.ErrorReport;
import unnamed.MenuHandler;
import unnamed.NextPageRunnable;
import unnamed.RetryRunnable;
import unnamed.SetupClickListener;
import unnamed.SettingsDialogListener;
import unnamed.ExportTask;


/**
 * The same instance is the click listener for every bound button, so all clicks arrive in onClick
 * and are dispatched by view id.
 */
public class PDFCreationActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Set in onCreate; if opening fails the activity finishes before any other method uses it.
	 */
	private DocumentManager documentManager;
	private Gallery gallery;
	/**
	 * Taken from the intent extra and may be null for a new document; the title is formatted from
	 * this value, not from the manager's name.
	 */
	private String documentName;


	/**
	 * Inflated anew each time dialog 15 is created; onPrepareDialog reads its spinners, so it is
	 * null until that dialog is first created.
	 */
	private View dialogView;
	private PageAdapter adapter;

	/**
	 * From the QUICK_MODE extra; when true the camera opens on first creation, cancelling a
	 * capture closes the screen and editing or capturing leads on to sharing.
	 */
	private boolean quickMode = false;
	/**
	 * Counts capture failures since the last success; once recordAttempt brings it to 2, retrying
	 * stops and a message or dialog 12 is shown instead.
	 */
	private int retryCount = 0;
	/**
	 * Page that edit, view, rotate and the navigation buttons act on; set by the gallery listener
	 * through setSelectedIndex and moved to the last page after a capture.
	 */
	private int selectedIndex = 0;

	// Accessors for the listeners and tasks that work on this activity

	public static boolean isQuickMode(PDFCreationActivity activity) {
		return activity.quickMode;
	}

	public static String getDocumentName(PDFCreationActivity activity) {
		return activity.documentName;
	}

	public static DocumentManager getDocumentManager(PDFCreationActivity activity) {
		return activity.documentManager;
	}

	public static Gallery getGallery(PDFCreationActivity activity) {
		return activity.gallery;
	}

	public static PageAdapter getAdapter(PDFCreationActivity activity) {
		return activity.adapter;
	}

	public static View getDialogView(PDFCreationActivity activity) {
		return activity.dialogView;
	}

	/**
	 * No bounds check here; the per-page actions call hasCurrentPage before using the index.
	 */
	public static void setSelectedIndex(PDFCreationActivity activity, int index) {
		activity.selectedIndex = index;
	}

	public static int getSelectedIndex(PDFCreationActivity activity) {
		return activity.selectedIndex;
	}

	public static void startProgress(PDFCreationActivity activity) {
		activity.showProgressDialog();
	}

	public static void stopProgress(PDFCreationActivity activity) {
		activity.dismissProgressDialog();
	}

	public static void setFirstUseDone(PDFCreationActivity activity) {
		activity.markFirstUseDone();
	}

	public static void registerAttempt(PDFCreationActivity activity) {
		activity.recordAttempt();
	}

	public static void openCamera(PDFCreationActivity activity) {
		activity.launchCamera();
	}

	public static boolean currentPageExists(PDFCreationActivity activity) {
		return activity.hasCurrentPage();
	}

	public static void processPage(PDFCreationActivity activity, ScanPage page) {
		activity.finalizePage(page);
	}

	public static void refresh(PDFCreationActivity activity) {
		activity.refreshGallery();
	}

	public static void updateNavigation(PDFCreationActivity activity) {
		activity.updateNavButtons();
	}

	public static void editCurrentPage(PDFCreationActivity activity) {
		activity.openPageEditor();
	}

	public static Context getContext(PDFCreationActivity activity) {
		return activity.asContext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Portrait is forced only on the oldest SDK levels, and before super.onCreate so it
		// applies from the first layout.
		if (Platform.sdkVersion <= Build.VERSION_CODES.CUPCAKE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}


		super.onCreate(savedInstanceState);
		ScannerUtils.setupActivity(this);

		// Without storage, unless forced, no document can be opened, so the screen closes before
		// touching the intent.
		if (!ScannerUtils.isStorageReady() && !ScannerUtils.storageForced) {
			ScannerUtils.showMessage(this, unnamed.R.storage_unavailable);
			finish();
			return;
		}

		documentName = getIntent().getStringExtra(
				"com.melvitor.documentscanner.EXTRA_NAME");
		quickMode = getIntent().getBooleanExtra(
				"com.melvitor.documentscanner.QUICK_MODE",
				false);
		try {
			documentManager = DocumentManager.open(this, documentName);
			// A recreated screen gets the same intent: it reopens this document, new or named
			getIntent().putExtra("com.melvitor.documentscanner.EXTRA_NAME", documentManager.getName());
		} catch (IOException error) {
			// An unopenable document is reported and the screen finishes without a layout, so no
			// later method sees a null manager.
			ScannerUtils.reportError(this, error, true);
			finish();
			return;
		}
		setTitle(ScannerUtils.formatTitle(this,
				documentName));

		setContentView(Layouts.pdf_creation);


		gallery = (Gallery) findViewById(ViewIds.page_gallery);
		// Assigned inline so the field and the gallery hold the same adapter that later
		// notifyDataSetChanged calls redraw.
		gallery.setAdapter(adapter = new PageAdapter(this, documentManager));

		// One listener object handles selection, click and long click, so selectedIndex updates
		// come from a single place.
		GalleryListener listener = new GalleryListener(this);
		gallery.setOnItemSelectedListener(listener);
		gallery.setOnItemClickListener(listener);
		gallery.setOnItemLongClickListener(listener);

		// Long clicks get the helper only from DONUT up; below that it is null and bindClicks
		// leaves long clicks unset.
		GalleryHelper helper = Platform.sdkVersion >= Build.VERSION_CODES.DONUT ? new GalleryHelper()
				: null;
		// Every leaf view under the button bar gets this activity as click listener, so a new bar
		// button only needs a branch in handleClick.
		bindClicksRecursive((ViewGroup) findViewById(ViewIds.button_bar),
				this, helper);

		// These four ids are looked up one by one; a missing view would make bindClicks throw on
		// the null result.
		bindClicks(this, this, helper,
				ViewIds.camera_button, ViewIds.import_button,
				ViewIds.share_button, ViewIds.settings_button);


		// autoCapture returns early for a restored instance, so a recreated screen does not open a
		// second camera.
		if (quickMode) {
			autoCapture(savedInstanceState);
		}

		// Runs last so the gallery selects the last page and the empty-state views match the page
		// count.
		refreshGallery();
	}

	/**
	 * Unlike bindClicksRecursive, sets listeners only on the listed ids and never descends into
	 * their children.
	 */
	private static void bindClicks(Activity activity,
			View.OnClickListener listener,
			View.OnLongClickListener longlistener, int... ids) {
		for (int id : ids) {
			View view = activity.findViewById(id);
			if (listener != null)
				view.setOnClickListener(listener);
			if (longlistener != null)
				view.setOnLongClickListener(longlistener);
		}
	}

	/**
	 * Next step in quick mode after editing: edit or view ids lead to shareDocument through
	 * handleClick; any other id, share included, closes the screen.
	 */
	private void handleButton(int id) {
		if (id == ViewIds.edit_button
				|| id == ViewIds.view_button) {
			handleClick(ViewIds.share_button);
		} else if (id == ViewIds.share_button) {
			this.finish();
		} else {
			this.finish();
		}
	}

	private void autoCapture(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			return;
		}
		handleClick(ViewIds.camera_button);
	}

	@Override
	protected void onPause() {

		try {
			// The loop is bounded by the manager's page count, not the child count; getChildAt
			// gives null past the visible children, and any exception just ends the loop.
			for (int i = 0; documentManager.hasPage(i); ++i) {
				View page = gallery.getChildAt(i);
				if (page != null && page instanceof ImageView)
					((ImageView) page).setImageBitmap(null);
			}
		} catch (Exception e) {
		}

		// Asks for a collection right after the page bitmaps are released.
		System.gc();

		// The managed progress dialog is dismissed so it is not left over a paused screen; the
		// call tolerates it never having been shown.
		dismissProgressDialog();
		super.onPause();
	}

	@Override
	protected void onResume() {

		try {
			// Reloads to pick up page changes made on other screens; on failure the error is
			// reported and the adapter is still notified.
			documentManager.reload();
		} catch (IOException error) {
			ScannerUtils.reportError(this, error, true);
		}

		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		dismissProgressDialog();
		super.onStop();
	}

	private boolean hasCurrentPage() {
		return documentManager.hasPage(selectedIndex);
	}

	private void finalizePage(ScanPage page) {
		try {
			// The auto-rotate preference is stored as a string and must parse to 1 (default "1");
			// "0" skips rotation, and a non-numeric value throws NumberFormatException, which the
			// catch reports without stopping the caller.
			if (Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this)
					.getString(getString(unnamed.R.auto_rotate), "1")).equals(1)
					&& ScannerUtils.needsRotation(page.getFile().getAbsolutePath())) {
				page.rotate(false);
			}
		} catch (Throwable error) {
			ScannerUtils.reportError(this, error, false);
		}
	}

	private void updateNavButtons() {
		// Previous hides at index 0 and next at the last index; with 3 pages and selectedIndex 2,
		// previous shows and next hides.
		int previousButtonVisibility = selectedIndex != 0 ? View.VISIBLE
				: View.GONE;

		int nextButtonVisibility = selectedIndex == adapter.getCount() - 1 ? View.GONE
				: View.VISIBLE;

		findViewById(ViewIds.previous_button)
				.setVisibility(previousButtonVisibility);
		findViewById(ViewIds.previous_label)
				.setVisibility(previousButtonVisibility);
		findViewById(ViewIds.next_button)
				.setVisibility(nextButtonVisibility);
		findViewById(ViewIds.next_label)
				.setVisibility(nextButtonVisibility);
	}

	private void updateEmptyState() {
		// Swaps the gallery, button bar and page toolbar against the android.R.id.empty view, then
		// refreshes the nav buttons for the new count.
		boolean hasPictures = documentManager.getPageCount() > 0;
		findViewById(ViewIds.page_gallery).setVisibility(
				hasPictures ? View.VISIBLE : View.GONE);
		findViewById(ViewIds.button_bar).setVisibility(
				hasPictures ? View.VISIBLE : View.GONE);
		findViewById(ViewIds.page_toolbar)
				.setVisibility(hasPictures ? View.VISIBLE : View.GONE);
		findViewById(android.R.id.empty).setVisibility(
				hasPictures ? View.GONE : View.VISIBLE);


		updateNavButtons();
	}

	private void refreshGallery() {
		try {
			documentManager.reload();
		} catch (IOException error) {
			ScannerUtils.reportError(this, error, true);
		}
		adapter.notifyDataSetChanged();
		try {
			// Selects the last page; with no pages the index is -1, and anything setSelection
			// throws is ignored so updateEmptyState still runs.
			gallery.setSelection(adapter.getCount() - 1);
		} catch (Throwable t) {
		}
		updateEmptyState();
	}

	private void startPdfBuild(boolean view) {
		// The view flag is passed as the task's single parameter.
		new PdfBuildTask(this).execute(Boolean.valueOf(view));
	}

	private void shareDocument() {
		// Empty documents are refused with a toast before the task starts; exportDocument and
		// rotatePage use the same check.
		if (documentManager.getPageCount() == 0) {
			Toast.makeText(this, unnamed.R.no_pages,
					Toast.LENGTH_LONG).show();
			return;
		}

		new ShareTask(this).execute();
	}

	private void launchSystemCamera() {
		// The system capture intent is told to write into the next page's Uri; request code 4
		// routes the result through the file checks in onActivityResult.
		startActivityForResult(new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
				MediaStore.EXTRA_OUTPUT, documentManager.getNextPageUri())
				.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET),
				4);
	}

	private void launchCustomCamera() {
		// The custom camera gets the target Uri as intent data; its result arrives as request code
		// 1.
		startActivityForResult(new Intent(this, CameraActivity.class)
				.setData(documentManager.getNextPageUri()).addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET), 1);
	}


	private final boolean isFirstUse() {
		// True only when the platform allows the system camera and the first_use preference parses
		// to 0 (default "0"); after markFirstUseDone writes "1", launchCamera switches to the
		// custom camera.
		return !Platform.customCameraOnly
				? Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this)
						.getString(getString(unnamed.R.first_use), "0")).equals(Integer.valueOf(0))
				: false;
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// Request codes: 4 system camera, 1 custom camera, 2 gallery pick, 5 edit, 7 view, 3 and 6
		// refreshes. After the switch, shared code handles missing storage, capture retries and
		// moving on to the next page; showToast marks a failed capture and toastMsg holds its
		// message.
		System.gc();

		boolean showToast = false;
		int toastMsg = unnamed.R.camera_failed;

		// Fetched before dispatch so every branch writes to, checks and deletes the same target
		// file.
		ScanPage page = documentManager.getPendingPage();

		switch (request) {
		case 4:
			if (result == Activity.RESULT_OK) {
				int status = ScannerUtils.checkImageFile(page.getFile()
						.getAbsolutePath());
				// These statuses count as a failed capture with the image_not_saved message; the
				// break skips the custom-camera block so finalizePage never runs on the missing
				// file.
				if (status == 1 || status == 2) {
					showToast = true;
					toastMsg = unnamed.R.image_not_saved;
					break;
				} else if (status == 3) {
					// X10 cameras may ignore the output path: take a picture
					// saved in DCIM/100ANDRO during the last 15 seconds instead
					if (!page.getFile().exists() && Platform.sdkVersion >= Build.VERSION_CODES.ECLAIR_MR1) {
						String model = Build.MODEL;
						if (!TextUtils.isEmpty(model)) {
							model = model.toLowerCase();
						}
						// A null model skips the lookup; only non-empty models are lower-cased
						// before the prefix test.
						if (model != null && model.startsWith("x10")) {
							File dcim = new File(
									Environment.getExternalStorageDirectory(),
									"DCIM");
							File cameraDir = new File(dcim, "100ANDRO");
							File recent = ScannerUtils.findNewestFile(cameraDir,
									new RecentFileFilter(),
									System.currentTimeMillis() - 15000L);
							if (recent != null) {
								try {
									recent.renameTo(page.getFile());
									ScannerUtils.reportError(asContext(),
											new ErrorReport(recent, "X10-found"),
											false);
								} catch (Throwable error) {
									ScannerUtils.reportError(asContext(), error,
											false);
								}
							} else {
								ScannerUtils.reportError(asContext(),
										new ErrorReport(cameraDir,
												"X10-file not found"), false);
							}
						}
					}
				} else if (status != 0) {
					// Any other non-zero status is reported, and the result still falls through to
					// the shared handling below.
					ScannerUtils.reportError(this, new Throwable(
							"Unreachable code"), false);
				}
			}
			// fall through to the handling shared with the built-in camera
		case 1:
			if (result == Activity.RESULT_OK) {
				// If the camera returned OK but wrote no file, the pending page is reset before
				// the gallery is refreshed.
				finalizePage(page);

				try {
					if (!page.getFile().exists())
						documentManager.resetPendingPage();
				} catch (Exception e) {
				}

				refreshGallery();
			} else if (result == Activity.RESULT_CANCELED) {
				// Cancelling in quick mode closes the screen, since there is no new page to carry
				// forward.
				if (quickMode) {
					finish();
				}
			} else if (result == 1729) {
				showToast = true;
				toastMsg = unnamed.R.camera_failed;
			} else if (result == 1730) {
				showToast = true;
				toastMsg = unnamed.R.no_space_left;
			}
			break;

		case 2:
			if (result == Activity.RESULT_OK) {
				String file = ScannerUtils.getPathFromUri(this,
						data.getData());

				// Status 1 shows the unsupported message and sets showToast, which stops moving on
				// to the next page; 0 copies the image into the pending page; 2 shows the
				// unreadable message; other values do nothing.
				switch (ScannerUtils.checkImageFile(file)) {
				case 1:
					ScannerUtils.showMessage(this,
							unnamed.R.unsupported_image);
					showToast = true;
					break;
				case 0:
					try {
						File src = new File(file);
						boolean copied = false;
						try {
							ScannerUtils.copyFile(src, page.getFile());
							copied = true;
						} catch (java.io.FileNotFoundException e) {
							// A readable, non-empty source means the target is at fault: the page
							// is deleted, a fresh pending page taken and the copy retried once; a
							// second failure reaches the outer IOException catch.
							if (src.exists() && src.canRead() && src
									.length() > 0) {
								try {
									page.delete();
								} catch (Exception ex) {
								}
								documentManager.resetPendingPage();
								page = documentManager.getPendingPage();

								ScannerUtils.copyFile(src, page.getFile());
								copied = true;
							} else {
								ScannerUtils.showMessage(this,
										unnamed.R.file_unreadable);
							}
						}

						if (copied) {
							finalizePage(page);
						}
					} catch (IOException error) {

						// Running out of space keeps the pending page; any other I/O error is
						// reported and the pending page reset.
						if (error.getMessage().contains("No space left on device")) {
							
							for (int i = 0; i < 2; ++i) {
							ScannerUtils.showMessage(this,
									unnamed.R.no_space_left);
							}
						} else {
							ScannerUtils.reportError(this, error, true);
							documentManager.resetPendingPage();
						}
					}
					// Refreshed on success and failure alike so the gallery matches what is on
					// storage.
					refreshGallery();
					break;

				case 2:
					ScannerUtils.showMessage(this,
							unnamed.R.image_unreadable);
				}
			}
			break;

		case 3:
			refreshGallery();
			break;
		case 6:
			// Result 1 reloads the document; anything else only redraws the existing pages.
			if (result == 1) {
				refreshGallery();
			} else {
				adapter.notifyDataSetChanged();
			}
			break;
		case 5:

			// An OK edit only needs a redraw; any other result reloads, since the page files may
			// have changed.
			if (result == Activity.RESULT_OK) {
				adapter.notifyDataSetChanged();
			} else {
				refreshGallery();
			}

			if (quickMode) {
				handleButton(ViewIds.edit_button);
			}
			break;

		case 7:
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}

		super.onActivityResult(request, result, data);

		// RESULT_OK is -1 and RESULT_CANCELED is 0, so only custom codes above 0, such as 1729 or
		// 1730, can show this storage warning.
		boolean exists = ScannerUtils.isStorageReady()
				|| ScannerUtils.storageForced;
		if (result > Activity.RESULT_CANCELED && !exists) {
			ScannerUtils.showMessage(this,
					unnamed.R.storage_unavailable);
		}

		// Camera results with no failure, or with storage gone, clear the retry count and the
		// recorded failures; the else branch runs only for a camera failure while storage is
		// present.
		if ((request == 4 || request == 1)
				&& (!showToast || !exists)) {
			retryCount = 0;
			ScannerUtils.resetCameraFailures(this);
		} else if (request == 4 || request == 1) {
			try {
				// The failed file is removed and the pending page reset first, so a relaunch
				// writes to a fresh target.
				page.delete();
			} catch (Exception ignore) {
			}
			documentManager.resetPendingPage();

			recordAttempt();

			// recordAttempt has just incremented the count: starting from 0, the first failure
			// gives 1 and relaunches the camera, the second gives 2 and stops.
			if (retryCount < 2) {
				try {
					page.delete();
				} catch (Exception ignore) {
				}

				for (int i = 0; i < 2; ++i) {
					Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
				}

				try {
					launchCamera();
				} catch (Exception error) {
				}
			} else {
				// image_not_saved failures open the capture-problem dialog and keep the count;
				// other failures show camera_unavailable twice and reset it.
				if (toastMsg != unnamed.R.image_not_saved) {
					for (int i = 0; i < 2; ++i) {
						ScannerUtils.showMessage(this,
								unnamed.R.camera_unavailable);
					}

					retryCount = 0;
				} else {
					showDialog(12);
				}
			}
		}

		// Only a successful capture or import that did not set showToast moves on toward the next
		// page.
		if (!showToast
				&& result != Activity.RESULT_CANCELED
				&& (request == 4 || request == 1 || request == 2)) {

			boolean autoAdvance = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
					getString(unnamed.R.auto_advance),
					true);
			// When the preference is off or ScannerUtils rules it out, quick mode goes straight to
			// sharing instead.
			if (!autoAdvance || !ScannerUtils.canAutoAdvance()) {
				if (quickMode) {
					shareDocument();
				}
				return;
			}

			refreshGallery();

			try {
				// With no pages this gives -1 and nothing is posted; a delay of 0 still runs the
				// runnable only after this callback returns.
				selectedIndex = documentManager.getPageCount() - 1;

				if (selectedIndex >= 0) {
					new Handler().postDelayed(new NextPageRunnable(this), 0);
				}
			} catch (Exception error) {
				ScannerUtils.reportError(this, error, false);

				// After an error the retry runnable is posted 250 ms later.
				new Handler().postDelayed(new RetryRunnable(this), 250);
			}

		}
	}


	private void showProgressDialog() {

		// Dialog 10 is the indeterminate, non-cancelable progress dialog built in onCreateDialog;
		// tasks reach it through startProgress and stopProgress.
		showDialog(10);
	}

	private void dismissProgressDialog() {

		try {
			// dismissDialog throws when dialog 10 was never shown, so the catch lets onPause and
			// onStop call this unconditionally.
			dismissDialog(10);
		} catch (Throwable t) {
		}
	}

	private final void markFirstUseDone() {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(
				getString(unnamed.R.first_use), "1").commit();
	}

	private final void recordAttempt() {
		// The local count drives the retry limit, while ScannerUtils keeps its own failure record,
		// cleared by resetCameraFailures after a success.
		retryCount++;
		ScannerUtils.recordCameraFailure(this);
	}

	private final void launchCamera() {
		// The system camera is used until first use is marked done, then the custom camera.
		if (isFirstUse()) {
			launchSystemCamera();
		} else {
			launchCustomCamera();
		}
	}

	static void bindClicksRecursive(ViewGroup group,
			View.OnClickListener listener, View.OnLongClickListener longlistener) {
		// Walks children from last to first and recurses into nested groups; groups themselves get
		// no listeners, only leaf views.
		for (int i = group.getChildCount() - 1; i >= 0; --i) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				bindClicksRecursive((ViewGroup) child, listener, longlistener);
				continue;
			}
			if (listener != null)
				child.setOnClickListener(listener);
			if (longlistener != null)
				child.setOnLongClickListener(longlistener);
		}
	}

	@Override
	public void onClick(View view) {
		// Runs for every click before the id is dispatched.
		ScannerUtils.onButtonClicked(this);
		handleClick(view.getId());
	}

	private void handleClick(int resId) {
		// A failed launch counts toward retryCount; the camera_unavailable toast appears from the
		// second failure on. Previous and next start a PDF build with the view flag true and
		// false.
		if (resId == ViewIds.camera_button) {
			try {
				launchCamera();
			} catch (Exception error) {
				ScannerUtils.reportError(this, error, false);

				recordAttempt();

				if (retryCount >= 2) {

					Toast.makeText(this, unnamed.R.camera_unavailable,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (resId == ViewIds.share_button) {
			shareDocument();
		} else if (resId == ViewIds.export_button) {
			exportDocument();
		} else if (resId == ViewIds.import_button) {
			pickFromGallery();
		} else if (resId == ViewIds.rotate_left_button) {
			rotatePage(true);
		} else if (resId == ViewIds.rotate_right_button) {
			rotatePage(false);
		} else if (resId == ViewIds.previous_button) {
			startPdfBuild(true);
		} else if (resId == ViewIds.next_button) {
			startPdfBuild(false);
		} else if (resId == ViewIds.edit_button) {
			openPageEditor();
		} else if (resId == ViewIds.view_button) {
			openPageViewer();
		} else if (resId == ViewIds.settings_button) {
			showDialog(15);
		}
	}

	private void openPageEditor() {
		if (!hasCurrentPage()) {
			Toast.makeText(this, unnamed.R.no_pages,
					Toast.LENGTH_LONG).show();
			return;
		}

		try {
			// The edit result returns as request code 5; no matching app opens dialog 13 with an
			// install option, and a NullPointerException is reported.
			startActivityForResult(adapter.getPage(selectedIndex).getEditIntent(this),
					5);
		} catch (ActivityNotFoundException error) {
			showDialog(13);
		} catch (NullPointerException error) {
			ScannerUtils.reportError(this,
					new ErrorReport(null, error), true);
		}
	}

	private void openPageViewer() {
		if (!hasCurrentPage()) {
			Toast.makeText(this, unnamed.R.no_pages,
					Toast.LENGTH_LONG).show();
			return;
		}

		try {
			// The viewer result returns as request code 7, which only redraws the pages.
			startActivityForResult(adapter.getPage(selectedIndex).getViewIntent(this),
					7);
		} catch (ActivityNotFoundException error) {
			showDialog(13);
		} catch (NullPointerException error) {
			ScannerUtils.reportError(this,
					new ErrorReport(null, error), true);
		}
	}


	private void pickFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI).addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		try {
			// Tries the external image store, then the internal one; if neither has a picker, the
			// import button is hidden so it is not offered again.
			startActivityForResult(intent, 2);
		} catch (ActivityNotFoundException error) {
			intent.setData(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
			try {
				startActivityForResult(intent, 2);
			} catch (ActivityNotFoundException error2) {
				ScannerUtils.showMessage(this,
						unnamed.R.no_gallery_app);

				findViewById(ViewIds.import_button)
						.setVisibility(View.GONE);
			}
		}
	}

	private void exportDocument() {
		if (documentManager.getPageCount() == 0) {
			Toast.makeText(this, unnamed.R.no_pages,
					Toast.LENGTH_LONG).show();
			return;
		}

		new ExportTask(this).execute();
	}

	private void rotatePage(boolean anticlockwise) {
		// true rotates anticlockwise; an empty document gets a toast, while a selection past the
		// last page does nothing.
		if (documentManager.getPageCount() == 0) {
			Toast.makeText(this, unnamed.R.no_pages,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasCurrentPage()) {
			return;
		}

		adapter.getPage(selectedIndex).rotate(anticlockwise);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(Menus.pdf_creation, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// MenuHandler gets the item first; unhandled items go to the superclass.
		return MenuHandler.handleItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	private Context asContext() {
		return this;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Managed dialogs by id: 1, 3 and 4 come from MenuHandler, 10 is progress, 12 the
		// capture-problem choice, 13 the missing-app prompt and 15 document settings; Android
		// creates each once and calls onPrepareDialog before every showing.
		switch (id) {
		case 1:
			dialog = MenuHandler.createHelpDialog(this);
			break;
		case 3:
			dialog = MenuHandler.createAboutDialog(this);
			break;
		case 4:
			dialog = MenuHandler.createChangelogDialog(this);
			break;
		case 10:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setTitle(getText(unnamed.R.progress_title));
			progress.setMessage(getText(unnamed.R.progress_message));
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.setOnCancelListener(null);
			dialog = progress;
			break;

		case 12:
			ChoiceDialogListener listener = new ChoiceDialogListener(this);
			dialog = new AlertDialog.Builder(this).setTitle(
					unnamed.R.capture_problem_title).setMessage(
					unnamed.R.capture_problem_message).setNegativeButton(
					unnamed.R.capture_problem_negative, listener).setNeutralButton(
					unnamed.R.capture_problem_neutral, listener)
					.setPositiveButton(unnamed.R.capture_problem_positive,
							listener).setOnCancelListener(listener).create();
			break;
		case 13:
			final SetupClickListener setupListener = new SetupClickListener(this);
			dialog = new AlertDialog.Builder(this).setTitle(unnamed.R.missing_app_title)
					.setMessage(unnamed.R.missing_app_message)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(unnamed.R.missing_app_install,
							setupListener).create();
			break;
		case 15:
			// Replacing the field here makes getDialogView return the view of this settings
			// dialog.
			dialogView = getLayoutInflater().inflate(
					Layouts.document_settings, null);

			SettingsDialogListener settingsListener = new SettingsDialogListener(this);

			dialog = new AlertDialog.Builder(this).setTitle(
					unnamed.R.document_settings_title).setView(dialogView)
					.setPositiveButton(android.R.string.ok, settingsListener)
					.setNegativeButton(android.R.string.cancel, null).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 15:
			Spinner formatSpinner = (Spinner) dialogView
					.findViewById(ViewIds.page_format_spinner);
			// Spinners are positioned by enum ordinal each time dialog 15 opens, so their entries
			// must follow the order of the constants returned by getPageFormat and getPageLayout.
			formatSpinner.setSelection(documentManager.getPageFormat().ordinal());

			Spinner layoutSpinner = (Spinner) dialogView
					.findViewById(ViewIds.page_layout_spinner);
			layoutSpinner.setSelection(documentManager.getPageLayout().ordinal());
			break;
		}
	}
}
