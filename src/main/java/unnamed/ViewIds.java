/*
 * Copies the generated view and menu ids into this package, so the screens and listeners here use
 * one set of names and a removed layout id breaks the build at this class.
 */
package unnamed;

import com.melvitor.documentscanner.R.id;

/** View and menu item ids. */
public final class ViewIds {
	public static final int page_gallery = id.page_gallery;
	public static final int button_bar = id.button_bar;
	public static final int page_toolbar = id.page_toolbar;
	/**
	 * Among these, CaptureTest clicks the rotate, edit, view, camera and import buttons on the
	 * creation screen and checks the visibility of the previous and next ones.
	 */
	public static final int rotate_left_button = id.rotate_left_button;
	public static final int rotate_right_button = id.rotate_right_button;
	public static final int edit_button = id.edit_button;
	public static final int view_button = id.view_button;
	public static final int previous_button = id.previous_button;
	public static final int previous_label = id.previous_label;
	public static final int export_button = id.export_button;
	public static final int next_label = id.next_label;
	public static final int next_button = id.next_button;
	public static final int camera_button = id.camera_button;
	public static final int import_button = id.import_button;
	public static final int share_button = id.share_button;
	public static final int settings_button = id.settings_button;
	/**
	 * Read by SettingsDialogListener; their positions index the page format and layout enums.
	 */
	public static final int page_format_spinner = id.page_format_spinner;
	public static final int page_layout_spinner = id.page_layout_spinner;
	public static final int button_container = id.button_container;
	public static final int open_button = id.open_button;
	public static final int email_button = id.email_button;
	public static final int share_any_button = id.share_any_button;
	public static final int upload_button = id.upload_button;
	public static final int upload_ocr_button = id.upload_ocr_button;
	public static final int dropbox_button = id.dropbox_button;
	public static final int evernote_button = id.evernote_button;
	public static final int box_button = id.box_button;
	public static final int refresh_button = id.refresh_button;
	public static final int print_options = id.print_options;
	public static final int print_button = id.print_button;
	public static final int cloudprint_button = id.cloudprint_button;
	public static final int breezy_button = id.breezy_button;
	/**
	 * The checkbox on the OCR terms prompt that TermsAcceptListener reads.
	 */
	public static final int dont_show_again = id.dont_show_again;
	public static final int web_view = id.web_view;
	/**
	 * Options menu ids; CaptureTest clicks help, changelog and settings through them.
	 */
	public static final int menu_help = id.menu_help;
	public static final int menu_about = id.menu_about;
	public static final int menu_changelog = id.menu_changelog;
	public static final int menu_settings = id.menu_settings;
}
