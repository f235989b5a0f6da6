/*
 * Overrides the PdfBuildTask hook that receives the built file and starts PDFManageActivity for
 * the document.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.melvitor.documentscanner.PDFCreationActivity;
import com.melvitor.documentscanner.PDFManageActivity;

import java.io.File;

/**
 * Builds the PDF and opens the manage screen for it; in quick mode that screen runs the share mode.
 */
public class ShareTask extends PdfBuildTask {
	public ShareTask(PDFCreationActivity activity) {
		super(activity);
	}

	@Override
	protected void onBuilt(Context context, File pdf) {
		// The manage screen finds the document by name, not by the pdf file; the quick-mode flag
		// passes on as the non-interactive extra.
		context.startActivity(new Intent(context, PDFManageActivity.class)
				.putExtra("com.melvitor.documentscanner.EXTRA_NAME",
						PDFCreationActivity.getDocumentManager(activity).getName())
				.putExtra("com.melvitor.documentscanner.NON_INTERACTIVE",
						PDFCreationActivity.isQuickMode(activity)));
	}
}
