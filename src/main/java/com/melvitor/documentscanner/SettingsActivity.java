/*
 * Shows the settings screen built from the XML preferences, removing the flash and OCR entries
 * where the device lacks support. It seeds an empty document directory with the external storage
 * path and handles the clear-credentials entry itself to blank stored upload credentials.
 */
package com.melvitor.documentscanner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import unnamed.Platform;
import unnamed.R;
import unnamed.ScannerUtils;
import unnamed.XmlResources;

public class SettingsActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(XmlResources.settings);

		// If removing the entry throws, it is disabled instead, so it stays visible but can't be
		// changed.
		if (Platform.noFlash) {
			try {
				getPreferenceScreen().removePreference(
						findPreference(getString(R.flash_key)));
			} catch (Throwable ex) {
				// Fall back to disabling the preference
				findPreference(getString(R.flash_key)).setEnabled(false);
			}
		}

		if (!ScannerUtils.supportsOcr()) {
			// Hide the OCR preference where it isn't supported
			try {
				getPreferenceScreen().removePreference(
						findPreference(getString(R.ocr_key)));
			} catch (Throwable ex) {
				// Fall back to disabling the preference
				findPreference(getString(R.ocr_key)).setEnabled(false);
			}
		}

		// A missing or empty document directory is set to the external storage path and committed
		// at once; any failure on the way is passed to ScannerUtils.reportError.
		try {
			// Default the document directory to the external storage
			String documentDirKey = getString(R.document_dir_key);
			SharedPreferences sp = findPreference(documentDirKey)
					.getSharedPreferences();
			String documentDirValue = sp.getString(
					documentDirKey, "");
			if (documentDirValue == null || "".equals(documentDirValue)) {
				sp.edit().putString(documentDirKey
						, Environment.getExternalStorageDirectory()
								.getAbsolutePath()).commit();
			}
		} catch (Exception ex) {
			ScannerUtils.reportError(this, ex, false);
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		boolean result;

		String key = preference.getKey();

		// The clear-credentials entry is handled here and returns true to mark the click consumed;
		// all other entries get the default handling.
		if (getString(R.clear_credentials_key).equals(key)) {
			UploadActivity.clearGoogleCredentials(this);
			ScannerUtils.showMessage(this,
					R.credentials_cleared);
			result = true;
		} else {
			result = super
					.onPreferenceTreeClick(preferenceScreen, preference);
		}
		return result;
	}

}
