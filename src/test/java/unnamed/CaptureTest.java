/*
 * Drives PDFCreationActivity under Robolectric through its buttons and activity results. The
 * helpers click a view and idle the main looper, then take the next started activity from the
 * application's shadow, or answer the last started-for-result request; each getNext read consumes
 * one start, so reads must follow the order of starts. Documents are made by name through
 * DocumentManager and filled with PdfTest.addPage, and the page count comes from the activity's
 * adapter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;

import com.melvitor.documentscanner.CameraActivity;
import com.melvitor.documentscanner.PDFCreationActivity;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Each test starts with storage mounted, since the screen finishes without it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// For old targets the platform hands the camera's output file to the media provider,
		// which Robolectric lacks: keep the file URI
		app.getApplicationInfo().targetSdkVersion = 30;
	}

	/**
	 * A null name opens a new unnamed document; quick mode starts a capture as soon as the screen
	 * is up.
	 */
	private PDFCreationActivity open(String name, boolean quick) {
		return Robolectric.buildActivity(PDFCreationActivity.class, new Intent()
				.putExtra("com.melvitor.documentscanner.EXTRA_NAME", name)
				.putExtra("com.melvitor.documentscanner.QUICK_MODE", quick)).setup().get();
	}

	/**
	 * Returns null when the click started nothing.
	 */
	private Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	private static void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the capture that the activity started last. */
	private static Intent answer(PDFCreationActivity activity, int result, Intent data) {
		// Takes the pending request off the queue and delivers the result with its request code,
		// as onActivityResult would get it.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, result, data);
		shadowOf(Looper.getMainLooper()).idle();
		return request;
	}

	private static int pages(PDFCreationActivity activity) {
		return PDFCreationActivity.getAdapter(activity).getCount();
	}

	@Test
	public void newDocumentOpensEmptyAndStaysOnRecreateAndANamedOneWithItsPages() throws Exception {
		ActivityController<PDFCreationActivity> screen = Robolectric.buildActivity(PDFCreationActivity.class,
				new Intent()).setup();
		PDFCreationActivity activity = screen.get();
		// A new document shows the empty view in place of the gallery.
		assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
		assertEquals(View.GONE, activity.findViewById(ViewIds.page_gallery).getVisibility());
		// turned, or back from the camera: the recreated screen keeps the new document
		PdfTest.addPage(PDFCreationActivity.getDocumentManager(activity));
		Thread.sleep(1000); // a newer document would be named after a later second
		// The recreated screen counts the page added before, so it reopened the same document
		// instead of making a fresh one.
		assertEquals(1, pages(screen.recreate().get()));

		DocumentManager document = DocumentManager.open(app, "named");
		PdfTest.addPage(document);
		PdfTest.addPage(document);
		// Pages written before the screen opens are read from storage: two here.
		activity = open("named", false);
		assertEquals(2, pages(activity));
		assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());
		// the last page is selected: previous shows, next hides
		assertEquals(View.VISIBLE, activity.findViewById(ViewIds.previous_button).getVisibility());
		assertEquals(View.GONE, activity.findViewById(ViewIds.next_button).getVisibility());
		// Selecting page 0 flips the arrows: previous hides and the next label shows.
		PDFCreationActivity.getGallery(activity).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.findViewById(ViewIds.previous_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(ViewIds.next_label).getVisibility());
	}

	@Test
	public void missingStorageOrAnUnreadableDocumentEndsTheScreen() throws Exception {
		// a screen that finishes in onCreate goes on to onDestroy alone
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Only create runs, since the screen finishes there; even quick mode starts no capture
		// without storage.
		PDFCreationActivity activity = Robolectric.buildActivity(PDFCreationActivity.class, new Intent()
				.putExtra("com.melvitor.documentscanner.QUICK_MODE", true)).create().get();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// settings that can't be read: a folder where document.properties should be
		assertTrue(new File(DocumentManager.getDocumentDir(app), "broken/document.properties").mkdirs());
		// A document whose settings can't be read also ends the screen during create.
		assertTrue(Robolectric.buildActivity(PDFCreationActivity.class, new Intent()
				.putExtra("com.melvitor.documentscanner.EXTRA_NAME", "broken")).create().get().isFinishing());
	}

	@Test
	public void systemCameraWritesThePageAndAutoAdvanceOpensTheNextCapture() throws Exception {
		PDFCreationActivity activity = open(null, false);
		// The camera button starts the system capture with an output file URI; the test writes a
		// JPEG there as a camera would and answers OK with no data.
		Intent capture = click(activity, ViewIds.camera_button);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File page = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(page.toPath(), PdfTest.jpeg());
		answer(activity, Activity.RESULT_OK, null);
		assertEquals(1, pages(activity));
		// No failure is recorded, so auto advance starts the next capture at once.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void capturesWithNoPictureRetryThenOfferTheBuiltInCamera() throws Exception {
		PDFCreationActivity activity = open(null, false);
		activity.findViewById(ViewIds.camera_button).performClick();
		// Each pass leaves an empty page file, which the check rates unreadable. The second pass
		// can only answer because the first failure started another capture; the second failure
		// shows a dialog instead.
		for (int attempt = 0; attempt < 2; attempt++) {
			new File(PDFCreationActivity.getDocumentManager(activity).getPendingPage().getFile().getPath()).createNewFile();
			answer(activity, Activity.RESULT_OK, null);
			assertEquals("The camera did not save the picture.", ShadowToast.getTextOfLatestToast());
		}
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Accepting starts CameraActivity for result, with the page file as the intent's data.
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		// Neither failed capture added a page.
		assertEquals(0, pages(activity));

		// the built-in camera writes the JPEG to the page file
		CameraActivity builtIn = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
		// onPictureTaken writes the bytes to the file in the request's data and sets RESULT_OK;
		// checkImageFile returning 0 confirms a JPEG landed there.
		builtIn.onPictureTaken(PdfTest.jpeg(), null);
		assertEquals(Activity.RESULT_OK, shadowOf(builtIn).getResultCode());
		assertEquals(0, ScannerUtils.checkImageFile(camera.getData().getPath()));

		// from now on, and in quick mode at once
		activity = open(null, true);
		// A new quick-mode screen goes straight to CameraActivity, so the choice outlives the
		// screen that made it.
		assertEquals(camera.getComponent(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent());
	}

	@Test
	public void importTakesAJpegAndTurnsItByItsExif() throws Exception {
		PDFCreationActivity activity = open(null, false);
		// Import starts a pick; the picked image is a page of another document with its EXIF set
		// to a quarter turn.
		assertEquals(Intent.ACTION_PICK, click(activity, ViewIds.import_button).getAction());
		File image = PdfTest.addPage(DocumentManager.open(app, "source"));
		ExifInterface exif = new ExifInterface(image.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		// Auto advance is off so no capture follows the import and the next answer meets the
		// import request.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_advance", false).commit();
		answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		assertEquals(1, pages(activity));
		// needsRotation saw ORIENTATION_ROTATE_90, so the page was stored turned 90.
		assertEquals(90, PDFCreationActivity.getAdapter(activity).getPage(0).getRotation());

		File text = new File(image.getParent(), "text.jpg");
		FileWriter writer = new FileWriter(text);
		writer.write("text");
		writer.close();
		activity.findViewById(ViewIds.import_button).performClick();
		// The file starts with t, not FF, so checkImageFile gives 1 and the import is refused as
		// not JPEG.
		answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
		assertEquals("Only JPEG images are supported.", ShadowToast.getTextOfLatestToast());
		// Opening a FileWriter and closing it empties the file: the check gives 2 and the message
		// changes; the page count stays 1.
		new FileWriter(text).close();
		activity.findViewById(ViewIds.import_button).performClick();
		answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
		assertEquals("The image cannot be read.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, pages(activity));
	}

	@Test
	public void rotateEditAndViewWorkOnTheSelectedPage() throws Exception {
		PdfTest.addPage(DocumentManager.open(app, "turn"));
		PDFCreationActivity activity = open("turn", false);
		click(activity, ViewIds.rotate_right_button);
		click(activity, ViewIds.rotate_left_button);
		click(activity, ViewIds.rotate_left_button);
		// Right, left, left: 0 to 90, back to 0, then 270; reopening the document reads 270 from
		// storage.
		assertEquals(270, DocumentManager.open(app, "turn").getPage(0).getRotation());

		assertEquals(Intent.ACTION_EDIT, click(activity, ViewIds.edit_button).getAction());
		assertEquals(Intent.ACTION_VIEW, click(activity, ViewIds.view_button).getAction());
		// With activity checking on, nothing handles the view intent, so the screen shows a
		// dialog; checking goes off again before the dialog's button starts the market search.
		shadowOf(app).checkActivities(true);
		click(activity, ViewIds.view_button);
		shadowOf(app).checkActivities(false);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The search URI is the same one SetupClickListener passes, even though the view button
		// raised the dialog.
		assertEquals("market://search?q=image editor", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void documentSettingsAreKeptWithTheDocument() throws Exception {
		PDFCreationActivity activity = open("settings", false);
		click(activity, ViewIds.settings_button);
		View view = PDFCreationActivity.getDialogView(activity);
		((Spinner) view.findViewById(ViewIds.page_format_spinner)).setSelection(2);
		((Spinner) view.findViewById(ViewIds.page_layout_spinner)).setSelection(1);
		// Accepting saves spinner positions 2 and 1 as LEGAL and LANDSCAPE in the document on
		// disk.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		DocumentManager document = DocumentManager.open(app, "settings");
		assertEquals(DocumentManager.PageFormat.LEGAL, document.getPageFormat());
		assertEquals(DocumentManager.PageLayout.LANDSCAPE, document.getPageLayout());

		activity = open("settings", false);
		click(activity, ViewIds.settings_button);
		// A new screen's dialog starts from the saved format.
		assertEquals(2, ((Spinner) PDFCreationActivity.getDialogView(activity)
				.findViewById(ViewIds.page_format_spinner)).getSelectedItemPosition());
	}

	@Test
	public void optionsMenuShowsTheDialogsAndTheSettingsScreen() {
		PDFCreationActivity activity = open(null, false);
		// Help and changelog each show an alert with their message; settings starts
		// SettingsActivity by class name.
		shadowOf(activity).clickMenuItem(ViewIds.menu_help);
		assertEquals(activity.getString(R.help_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		shadowOf(activity).clickMenuItem(ViewIds.menu_changelog);
		assertEquals(activity.getString(R.changelog_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		shadowOf(activity).clickMenuItem(ViewIds.menu_settings);
		assertEquals("com.melvitor.documentscanner.SettingsActivity",
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
