/*
 * Drives PDFManageActivity under Robolectric against a one-page document named doc, whose PDF
 * setUp builds. Tests press a view with click, or the positive button of the newest alert dialog
 * with accept. Both idle the main looper and return the next started activity's intent, or null
 * when none was started. All helpers act on the field a, so start must run first, and quick
 * replaces a with a non-interactive screen.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import com.melvitor.documentscanner.*;
import java.io.File;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The manage screen of a built one-page document. */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {
	private static final String P = "com.melvitor.documentscanner.";
	private final Application app = RuntimeEnvironment.getApplication();
	private PDFManageActivity a;
	private File pdf;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Without the inline executor the PDF build and other background work would only be
		// queued, and the assertions would run before it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DocumentManager doc = DocumentManager.open(app, "doc");
		PdfTest.addPage(doc);
		assertEquals(0, doc.buildPdf());
		pdf = doc.getPdfFile();
		start(new Intent());
	}

	private void start(Intent i) {
		a = Robolectric.buildActivity(PDFManageActivity.class, i.putExtra(P + "EXTRA_NAME", "doc")).setup().get();
	}

	private Intent click(int id) {
		a.findViewById(id).performClick();
		return started();
	}

	private Intent accept() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return started();
	}

	private Intent started() {
		ShadowLooper.idleMainLooper();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void opensOrFindsViewer() {
		Intent view = click(ViewIds.open_button);
		assertEquals(Intent.ACTION_VIEW + Uri.fromFile(pdf) + "application/pdf",
				view.getAction() + view.getData() + view.getType());
		// With activity checking on, an intent that no activity resolves can't start, so the click
		// returns null and a dialog is offered instead. Checking goes off again so that the market
		// intent from that dialog is recorded.
		shadowOf(app).checkActivities(true);
		assertNull(click(ViewIds.open_button));
		shadowOf(app).checkActivities(false);
		assertEquals("market://search?q=pdf viewer", accept().getDataString());
	}

	@Test
	public void sharesByMailOrApps() {
		Intent mail = click(ViewIds.email_button);
		assertEquals("doc.pdf", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.fromFile(pdf), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("application/pdf", mail.getType());
		assertEquals("*/*", click(ViewIds.share_any_button).getType());
		assertEquals(Intent.ACTION_CHOOSER, click(ViewIds.share_button).getAction());
		// While checking is on, share_button shows dialog 17 through showDialog instead of
		// starting a chooser.
		shadowOf(app).checkActivities(true);
		click(ViewIds.share_button);
		assertEquals(17, (int) shadowOf(a).getLastShownDialogId());
	}

	@Test
	public void sharesToDropboxOrInstalls() throws Exception {
		String pkg = "com.dropbox.android";
		assertNull(click(ViewIds.dropbox_button));
		assertEquals("market://details?id=" + pkg, accept().getDataString());
		// An activity in pkg with an ACTION_SEND filter for application/pdf lets the package
		// manager resolve the share, so the same button now targets pkg.
		ComponentName c = new ComponentName(pkg, "Send");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(c,
				new IntentFilter(Intent.ACTION_SEND, "application/pdf"));
		assertEquals(pkg, click(ViewIds.dropbox_button).getPackage());
	}

	@Test
	public void ocrAsksTermsUntilOptedOut() {
		// The terms dialog comes before every OCR upload while its box stays clear. Ticking
		// dont_show_again and accepting stores the opt-out, so the third click starts the upload
		// directly.
		assertNull(click(ViewIds.upload_ocr_button));
		ocr(accept());
		assertNull(click(ViewIds.upload_ocr_button));
		Dialog terms = ShadowDialog.getLatestDialog();
		((CheckBox) terms.findViewById(ViewIds.dont_show_again)).setChecked(true);
		ocr(accept());
		ocr(click(ViewIds.upload_ocr_button));
		assertFalse(terms.isShowing());
	}

	private void ocr(Intent i) {
		assertEquals(UploadActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra(P + "EXTRA_OCR", false));
	}

	@Test
	public void refreshAndPrintRebuild() {
		// Each time the file is deleted first, so a non-empty file afterwards can only come from
		// the rebuild that refresh, then print, performs.
		pdf.delete();
		click(ViewIds.refresh_button);
		assertTrue(pdf.length() > 0);
		pdf.delete();
		click(ViewIds.print_button);
		// Robolectric keeps no print jobs: the rebuild is what shows
		assertTrue(pdf.length() > 0);
		assertFalse(shadowOf(a).getDialogById(10).isShowing());
	}

	private void quick(String mode, Intent i) {
		// commit writes the preference synchronously, so the activity started next reads the new
		// mode. NON_INTERACTIVE makes it act on that mode during setup and finish itself.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.share_mode_key), mode).commit();
		start(i.putExtra(P + "NON_INTERACTIVE", true));
		assertTrue(a.isFinishing());
	}

	@Test
	public void quickModeActsAndCloses() {
		// Mode "2" sends the mail intent, as its subject shows. Mode "0" with EXTRA_RESULT 15, the
		// result code UploadActivity sets in UploadTest after starting UploadService, ends in the
		// upload_queued toast.
		quick("2", new Intent());
		assertEquals("doc.pdf", started().getStringExtra(Intent.EXTRA_SUBJECT));
		quick("0", new Intent().putExtra(P + "EXTRA_RESULT", 15));
		assertEquals(app.getString(R.upload_queued), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreadableDocumentEndsTheScreen() {
		// settings that can't be read: a folder where document.properties should be
		assertTrue(new File(DocumentManager.getDocumentDir(app), "broken/document.properties").mkdirs());
		assertTrue(Robolectric.buildActivity(PDFManageActivity.class,
				new Intent().putExtra(P + "EXTRA_NAME", "broken")).create().get().isFinishing());
	}

	@Test
	public void menu() {
		for (int[] item : new int[][] { { ViewIds.menu_help, R.help }, { ViewIds.menu_about, R.about },
				{ ViewIds.menu_changelog, R.changelog } }) {
			assertTrue(shadowOf(a).clickMenuItem(item[0]));
			assertEquals(app.getString(item[1]),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		}
		shadowOf(a).clickMenuItem(ViewIds.menu_settings);
		assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
	}
}
