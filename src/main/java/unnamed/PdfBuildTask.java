/*
 * Shows progress, builds the document's PDF in the background, and reports the outcome on the UI
 * thread. A ConversionException shows its code, a nonzero result shows the no-pages message, and 0
 * calls onBuilt. Subclasses replace onBuilt; here it opens the PDF in a viewer when the task was
 * started with true.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.melvitor.documentscanner.PDFCreationActivity;

import java.io.File;

/**
 * Builds the document's PDF behind the progress dialog, then views it when asked to.
 */
public class PdfBuildTask extends AsyncTask<Boolean, Void, Object> {
	protected final PDFCreationActivity activity;
	private boolean view;

	public PdfBuildTask(PDFCreationActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		PDFCreationActivity.startProgress(activity);
	}

	/** @return the result of the build, or the ConversionException that ended it */
	@Override
	protected Object doInBackground(Boolean... params) {
		// With no argument, or with false, the PDF is only built; the flag is stored because
		// onBuilt runs later, on the UI thread.
		view = params.length > 0 && params[0];
		try {
			return PDFCreationActivity.getDocumentManager(activity).buildPdf();
		} catch (ConversionException error) {
			return error;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		PDFCreationActivity.stopProgress(activity);
		Context context = PDFCreationActivity.getContext(activity);
		if (result instanceof ConversionException) {
			ScannerUtils.reportError(context, (ConversionException) result, false);
			ScannerUtils.showMessage(context, context.getString(R.pdf_failed, ((ConversionException) result).code));
		} else if (!result.equals(0)) {
			ScannerUtils.showMessage(context, R.no_pages);
		} else {
			onBuilt(context, PDFCreationActivity.getDocumentManager(activity).getPdfFile());
		}
	}

	protected void onBuilt(Context context, File pdf) {
		if (view) {
			try {
				// A file URI with the PDF MIME type lets any installed viewer open it; with none
				// installed, ActivityNotFoundException is raised.
				context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
			} catch (ActivityNotFoundException error) {
				ScannerUtils.showMessage(context, R.no_viewer_message);
			}
		}
	}
}
