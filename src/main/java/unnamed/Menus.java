/*
 * Re-exports one menu resource id under the names of two screens, for use in this package.
 */
package unnamed;

/** Menu resources: both screens show the same options. */
public final class Menus {
	public static final int pdf_creation = com.melvitor.documentscanner.R.menu.options;
	public static final int pdf_manage = com.melvitor.documentscanner.R.menu.options;
}
