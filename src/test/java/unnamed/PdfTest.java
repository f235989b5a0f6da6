/*
 * Drives PDFCreationActivity under Robolectric with documents filled by addPage, which ManageTest
 * also uses. Each test opens the activity by document name and presses buttons through click,
 * which idles the main looper so posted toasts and starts happen. It then checks the started
 * intent, the latest toast or the files written. setUp mounts external storage and runs AsyncTasks
 * inline, so the PDF is built before the checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.melvitor.documentscanner.PDFCreationActivity;
import com.melvitor.documentscanner.PDFManageActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static byte[] jpeg() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A fresh TYPE_INT_RGB image is all black, and ImageIO encodes it as JPEG in memory, so
		// every page is a valid 40 by 20 picture.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		return jpeg.toByteArray();
	}

	/** Writes a small JPEG as the document's next page. */
	static File addPage(DocumentManager document) throws Exception {
		// The pending page's file is where the next page goes; reload makes the document take the
		// written file as a page, so each call adds one.
		File file = document.getPendingPage().getFile();
		Files.write(file.toPath(), jpeg());
		document.reload();
		return file;
	}

	private PDFCreationActivity open(String name) {
		return Robolectric.buildActivity(PDFCreationActivity.class, new Intent()
				.putExtra("com.melvitor.documentscanner.EXTRA_NAME", name)).setup().get();
	}

	private void click(PDFCreationActivity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shareBuildsTheTurnedPagesAndOpensTheManageScreen() throws Exception {
		DocumentManager document = DocumentManager.open(app, "two");
		addPage(document);
		addPage(document);
		// Pages count from 0, so the second page is turned. pdfinfo, which must be on the PATH,
		// prints a "Page N rot:" line for each page between -f and -l, and the check expects 0 for
		// page 1 and 90 for page 2.
		document.getPage(1).rotate(false);
		click(open("two"), ViewIds.share_button);

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PDFManageActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("two", started.getStringExtra("com.melvitor.documentscanner.EXTRA_NAME"));
		Process pdfinfo = new ProcessBuilder("pdfinfo", "-f", "1", "-l", "2",
				document.getPdfFile().getPath()).start();
		// The \A delimiter makes the whole output one token, and (?s) below lets .* run over line
		// breaks.
		String info = new Scanner(pdfinfo.getInputStream()).useDelimiter("\\A").next();
		assertEquals(0, pdfinfo.waitFor());
		assertTrue(info, info.matches("(?s).*Pages: +2\n.*Page +1 rot: +0\n.*Page +2 rot: +90\n.*"));
	}

	@Test
	public void exportSavesThePdfInTheDocumentFolderAndViewOpensIt() throws Exception {
		addPage(DocumentManager.open(app, "export"));
		PDFCreationActivity activity = open("export");
		click(activity, ViewIds.export_button);
		// The export lands in the external storage root, named as the document plus .pdf.
		File exported = new File(Environment.getExternalStorageDirectory(), "export.pdf");
		assertTrue(exported.length() > 0);
		assertEquals("PDF saved to " + exported.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

		click(activity, ViewIds.previous_button);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
	}

	@Test
	public void buttonsWithNoPagesSayNoPages() {
		PDFCreationActivity activity = open(null);
		for (int id : new int[] { ViewIds.share_button, ViewIds.export_button, ViewIds.next_button }) {
			// Clearing toasts first makes each button prove its own message rather than pass on
			// the previous one's.
			ShadowToast.reset();
			click(activity, id);
			assertEquals("The document has no pages.", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aPageThatIsNotAJpegGivesTheErrorCodeAndTheAppGoesOn() throws Exception {
		DocumentManager document = DocumentManager.open(app, "bad");
		addPage(document);
		// The text goes into the pending page's file without a reload. The share build must then
		// fail with error 3, start no manage screen and leave no PDF, while the activity stays
		// open.
		FileWriter notJpeg = new FileWriter(document.getPendingPage().getFile());
		notJpeg.write("not a picture");
		notJpeg.close();
		PDFCreationActivity activity = open("bad");
		click(activity, ViewIds.share_button);
		assertEquals("The PDF could not be made (error 3).", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertTrue(!activity.isFinishing() && !document.getPdfFile().exists());
	}
}
