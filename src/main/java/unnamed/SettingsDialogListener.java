/*
 * Reads the two spinners from the activity's dialog view and writes both choices to the document
 * in one setPageSettings call.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import com.melvitor.documentscanner.PDFCreationActivity;

/**
 * Dialog 15: keeps the page format and layout that the spinners show with the document.
 */
public class SettingsDialogListener implements DialogInterface.OnClickListener {
	private final PDFCreationActivity activity;

	public SettingsDialogListener(PDFCreationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Each spinner position indexes the enum's values(), so the spinner entries must follow
		// the enum's declaration order: in the settings test position 2 becomes LEGAL and 1
		// LANDSCAPE.
		View view = PDFCreationActivity.getDialogView(activity);
		PDFCreationActivity.getDocumentManager(activity).setPageSettings(
				DocumentManager.PageFormat.values()[((Spinner) view
						.findViewById(ViewIds.page_format_spinner)).getSelectedItemPosition()],
				DocumentManager.PageLayout.values()[((Spinner) view
						.findViewById(ViewIds.page_layout_spinner)).getSelectedItemPosition()]);
	}
}
