/*
 * Re-exports the app's layout resource ids as constants in this package, one for each screen or
 * dialog layout.
 */
package unnamed;

import com.melvitor.documentscanner.R.layout;

/** Layout resources. */
public final class Layouts {
	public static final int document_settings = layout.document_settings;
	public static final int pdf_creation = layout.pdf_creation;
	public static final int pdf_manage = layout.pdf_manage;
	public static final int terms_dialog = layout.terms_dialog;
	public static final int upload = layout.upload;
}
