/*
 * Reuses PdfBuildTask's build, and once the PDF is written copies it under the same name into the
 * configured document directory and shows the target path. A failed copy is reported instead.
 * Because onBuilt is replaced, the base class's viewing step never runs here.
 */
package unnamed;

import android.content.Context;

import com.melvitor.documentscanner.PDFCreationActivity;

import java.io.File;
import java.io.IOException;

/**
 * Builds the PDF and saves a copy in the document folder of the settings, saying where.
 */
public class ExportTask extends PdfBuildTask {
	public ExportTask(PDFCreationActivity activity) {
		super(activity);
	}

	@Override
	protected void onBuilt(Context context, File pdf) {
		File target = new File(DocumentManager.getDocumentDir(context), pdf.getName());
		try {
			ScannerUtils.copyFile(pdf, target);
			ScannerUtils.showMessage(context, context.getString(R.pdf_exported, target.getAbsolutePath()));
		} catch (IOException error) {
			ScannerUtils.reportError(context, error, true);
		}
	}
}
