/*
 * Rebuilds the PDF of the manage screen's document in the background, showing progress around the
 * build. The document is reopened from the name of the PDF's parent folder. When a job name is
 * passed, the finished PDF goes to the system print manager through an adapter that copies the
 * file's bytes unchanged into the print destination. An error from opening or building comes back
 * as the result and is reported on the UI thread.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.melvitor.documentscanner.PDFManageActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Rebuilds the manage screen's PDF from its document's pages; given a job name, then prints it.
 */
public class DocumentTask extends AsyncTask<String, Void, Object> {
	private final PDFManageActivity activity;
	private String jobName;

	public DocumentTask(PDFManageActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		PDFManageActivity.showProgress(activity);
	}

	@Override
	protected Object doInBackground(String... params) {
		// The job name is kept in a field because onPostExecute receives only the result.
		jobName = params.length > 0 ? params[0] : null;
		try {
			// The document name is the name of the folder that holds the PDF, matching the folder
			// layout that DocumentManager uses.
			return DocumentManager.open(activity, activity.documentFile.getParentFile().getName()).buildPdf();
		} catch (Exception error) {
			// Returning the exception instead of throwing it lets onPostExecute report it on the
			// UI thread.
			return error;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		PDFManageActivity.hideProgress(activity);
		if (result instanceof Exception) {
			ScannerUtils.reportError(activity, (Exception) result, true);
		} else if (jobName != null) {
			((PrintManager) activity.getSystemService(Context.PRINT_SERVICE)).print(jobName,
					new PdfPrintAdapter(activity.documentFile), null);
		}
	}

	/** Hands the PDF as it is to the print framework. */
	private static class PdfPrintAdapter extends PrintDocumentAdapter {
		private final File pdf;

		PdfPrintAdapter(File pdf) {
			this.pdf = pdf;
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
				CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
			// The layout is final at once and no page count is set, because the PDF is passed on
			// whole; the true flag tells the framework that the layout changed.
			callback.onLayoutFinished(new PrintDocumentInfo.Builder(pdf.getName())
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
		}

		@Override
		public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
				CancellationSignal cancel, WriteResultCallback callback) {
			try {
				InputStream in = new FileInputStream(pdf);
				try {
					ScannerUtils.copy(in, new FileOutputStream(destination.getFileDescriptor()));
				} finally {
					in.close();
				}
				// Reports every page as written whatever range was asked for, because the whole
				// file was copied.
				callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
			} catch (IOException error) {
				// Any read or write failure is passed to the framework with its message.
				callback.onWriteFailed(error.getMessage());
			}
		}
	}
}
