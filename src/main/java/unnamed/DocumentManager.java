/*
 * Represents a document as a folder, named after it, under the document directory. reload fills
 * the page list from the folder's .jpg files in name order, and the settings from
 * document.properties. getPendingPage picks the file name for the next page from the last existing
 * one, and reload drops the pending page once that file exists. The rotation, format and layout
 * setters write the properties file at once. buildPdf passes the page files, their rotations and a
 * packed paper code to the native conversion.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melvitor.documentscanner.PDFWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * A named document: its pages are the JPEG files in a folder under the document directory, and
 * document.properties there keeps each page's rotation and the page format and layout.
 */
public class DocumentManager {
	public enum PageFormat {
		A4, LETTER, LEGAL
	}

	public enum PageLayout {
		PORTRAIT, LANDSCAPE
	}

	private final String name;
	private final File folder;
	private final File settingsFile;
	/**
	 * Keys are page file names holding rotations in degrees, plus format and layout; all of them
	 * share one properties file.
	 */
	private final Properties settings = new Properties();
	private final List<ScanPage> pages = new ArrayList<ScanPage>();
	/**
	 * Cached so that repeated calls between captures return the same file until reload sees it
	 * written or resetPendingPage drops it.
	 */
	private ScanPage pendingPage;

	private DocumentManager(File folder, String name) throws IOException {
		this.name = name;
		this.folder = folder;
		this.settingsFile = new File(folder, "document.properties");
		// Loads at once, so a document whose folder does not exist yet starts with no pages and
		// default settings.
		reload();
	}

	/**
	 * Opens the named document, or a new one named after the current time when name is null.
	 */
	public static DocumentManager open(Context context, String name) throws IOException {
		if (name == null) {
			// A null name becomes the current time in the pattern
			// year-month-day_hour-minute-second; Locale.US keeps the digits ASCII in any locale.
			name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
		}
		return new DocumentManager(new File(getDocumentDir(context), name), name);
	}

	/** The folder that document_dir_key names, by default the external storage. */
	public static File getDocumentDir(Context context) {
		String dir = PreferenceManager.getDefaultSharedPreferences(context).getString(
				context.getString(R.document_dir_key), null);
		// An unset or empty preference falls back to external storage.
		return TextUtils.isEmpty(dir) ? Environment.getExternalStorageDirectory() : new File(dir);
	}

	public void reload() throws IOException {
		// Cleared first, so keys that were removed from the file do not survive a reload.
		settings.clear();
		if (settingsFile.exists()) {
			FileInputStream in = new FileInputStream(settingsFile);
			try {
				settings.load(in);
			} finally {
				in.close();
			}
		}
		// The folder is made with the first page or setting
		File[] files = folder.listFiles(new RecentFileFilter());
		pages.clear();
		// listFiles gives null when the folder does not exist yet, which leaves the page list
		// empty.
		if (files != null) {
			// Sorting by name keeps capture order, because zero-padded names such as page0002.jpg
			// sort before page0010.jpg.
			Arrays.sort(files);
			for (File file : files) {
				pages.add(new ScanPage(this, file));
			}
		}
		// A pending page that now exists has become a page
		if (pendingPage != null && pendingPage.getFile().exists()) {
			pendingPage = null;
		}
	}

	private void save() {
		folder.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(settingsFile);
			try {
				settings.store(out, name);
			} finally {
				out.close();
			}
		} catch (IOException error) {
			// An IO failure is rethrown unchecked, so the setters need not declare it; callers see
			// a RuntimeException.
			throw new RuntimeException(error);
		}
	}

	public String getName() {
		return name;
	}

	public File getPdfFile() {
		return new File(folder, name + ".pdf");
	}

	public int getPageCount() {
		return pages.size();
	}

	public boolean hasPage(int index) {
		return index >= 0 && index < pages.size();
	}

	public ScanPage getPage(int index) {
		return pages.get(index);
	}

	/** The page that the next capture or import writes. */
	public ScanPage getPendingPage() {
		if (pendingPage == null) {
			folder.mkdirs();
			int next = 1;
			if (!pages.isEmpty()) {
				String last = pages.get(pages.size() - 1).getFile().getName();
				// The last sorted name must carry digits at characters 4 to 7, as the names made
				// here do: page0007.jpg gives "0007", and next becomes 8.
				next = Integer.parseInt(last.substring(4, 8)) + 1;
			}
			// %04d pads to four digits, so page 12 becomes page0012.jpg, which matches the
			// substring read above.
			pendingPage = new ScanPage(this, new File(folder, String.format(Locale.US, "page%04d.jpg", next)));
		}
		return pendingPage;
	}

	public Uri getNextPageUri() {
		return Uri.fromFile(getPendingPage().getFile());
	}

	public void resetPendingPage() {
		pendingPage = null;
	}

	int getRotation(File page) {
		// A page with no stored rotation counts as 0 degrees.
		return Integer.parseInt(settings.getProperty(page.getName(), "0"));
	}

	void setRotation(File page, int rotation) {
		settings.setProperty(page.getName(), String.valueOf(rotation));
		save();
	}

	public PageFormat getPageFormat() {
		// Missing keys default to A4 and portrait; a stored value is parsed by its enum name.
		return PageFormat.valueOf(settings.getProperty("format", PageFormat.A4.name()));
	}

	public PageLayout getPageLayout() {
		return PageLayout.valueOf(settings.getProperty("layout", PageLayout.PORTRAIT.name()));
	}

	public void setPageSettings(PageFormat format, PageLayout layout) {
		settings.setProperty("format", format.name());
		settings.setProperty("layout", layout.name());
		save();
	}

	/**
	 * Writes the document's PDF: each page turned by its rotation, on the paper of the page format
	 * (low bits of pageSize) and layout (16 for landscape).
	 *
	 * @return 0 when written, 1 when there are no pages
	 */
	public int buildPdf() throws ConversionException {
		// Files and rotations are parallel arrays, with index i for page i, so the native call can
		// pair them.
		File[] files = new File[pages.size()];
		int[] rotations = new int[files.length];
		for (int i = 0; i < files.length; i++) {
			files[i] = pages.get(i).getFile();
			rotations[i] = getRotation(files[i]);
		}
		// The paper code puts the format ordinal in the low bits and the layout ordinal shifted
		// left by 4; LEGAL (2) in landscape (1) gives 2 | 16 = 18.
		return PDFWrapper.jpegToPdf(files, rotations, getPdfFile().getAbsolutePath(),
				getPageFormat().ordinal() | getPageLayout().ordinal() << 4, 90);
	}
}
