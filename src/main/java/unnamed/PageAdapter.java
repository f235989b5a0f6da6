/*
 * Supplies gallery thumbnails straight from the DocumentManager. Count and items read its page
 * list on each call, so notifyDataSetChanged after a reload shows new pages. getView decodes each
 * page file at reduced size and turns it by the page's stored rotation, reusing an ImageView when
 * one is passed in.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The gallery's thumbnails of the document's pages, each turned by its rotation.
 */
public class PageAdapter extends BaseAdapter {
	private final Context context;
	private final DocumentManager document;

	public PageAdapter(Context context, DocumentManager document) {
		this.context = context;
		this.document = document;
	}

	@Override
	public int getCount() {
		return document.getPageCount();
	}

	@Override
	public Object getItem(int position) {
		return getPage(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ScanPage getPage(int position) {
		return document.getPage(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		ScanPage page = getPage(position);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 8 keeps every eighth pixel in each direction: a 2448 by 3264 photo
		// becomes 306 by 408, using 1/64 of the memory.
		options.inSampleSize = 8;
		Bitmap bitmap = BitmapFactory.decodeFile(page.getFile().getAbsolutePath(), options);
		// decodeFile returns null for an unreadable file, and the view then shows no image instead
		// of failing.
		if (bitmap != null && page.getRotation() != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(page.getRotation());
			// The filter flag smooths the rotated pixels; a 90 degree turn swaps width and height.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		view.setImageBitmap(bitmap);
		return view;
	}
}
