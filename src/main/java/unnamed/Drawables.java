/*
 * Re-exports the app's drawable resource ids as constants in this package, so classes here can use
 * them without importing the app's R class.
 */
package unnamed;

import com.melvitor.documentscanner.R.drawable;

/** Drawable resources. */
public final class Drawables {
	public static final int ic_box = drawable.ic_box;
	public static final int ic_breezy = drawable.ic_breezy;
	public static final int ic_cloudprint = drawable.ic_cloudprint;
	public static final int ic_dropbox = drawable.ic_dropbox;
	public static final int ic_email = drawable.ic_email;
	public static final int ic_evernote = drawable.ic_evernote;
	public static final int ic_print = drawable.ic_print;
	public static final int ic_refresh = drawable.ic_refresh;
	public static final int ic_upload = drawable.ic_upload;
}
