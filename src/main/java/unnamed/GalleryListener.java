/*
 * Keeps PDFCreationActivity's selected index in step with the gallery. Each handler first goes
 * through onItemSelected, so the index and the navigation match the touched item. After that, a
 * click edits the current page and a long click processes it again.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.melvitor.documentscanner.PDFCreationActivity;

/**
 * Page gallery: selecting a page selects it for the buttons, a click edits it and a long click
 * applies the capture's processing (auto rotation) to it again.
 */
public class GalleryListener implements AdapterView.OnItemSelectedListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private final PDFCreationActivity activity;

	public GalleryListener(PDFCreationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		PDFCreationActivity.setSelectedIndex(activity, position);
		PDFCreationActivity.updateNavigation(activity);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onItemSelected(parent, view, position, id);
		PDFCreationActivity.editCurrentPage(activity);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		onItemSelected(parent, view, position, id);
		// Processing only runs when the current page file exists; notifyDataSetChanged then makes
		// the adapter decode the thumbnails again.
		if (PDFCreationActivity.currentPageExists(activity)) {
			PageAdapter adapter = PDFCreationActivity.getAdapter(activity);
			PDFCreationActivity.processPage(activity, adapter.getPage(position));
			adapter.notifyDataSetChanged();
		}
		// Returning true consumes the long click, so it does not also count as a click.
		return true;
	}
}
