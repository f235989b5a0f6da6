/*
 * Static helpers keyed to the Context or Activity passed in; the only shared state is the static
 * camera-failure counter and the public storageForced flag, which isStorageReady does not read.
 * setupActivity belongs early in each screen, since it either ends the app or registers the screen
 * for the common finish.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.widget.Toast;

import com.melvitor.documentscanner.PDFApplication;
import com.melvitor.documentscanner.TakeoffActivity;
import com.melvitor.infrastructure.licensing.FinishReceiver;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers shared by the screens: trial check, messages, error reports, files and images.
 */
public class ScannerUtils {
	private static final String TAG = "DocumentScanner";

	// Set where the storage state can't be read but works all the same
	public static boolean storageForced = false;

	/**
	 * Process-wide count of recorded camera failures since the last reset; canAutoAdvance allows
	 * auto advance only while it is 0.
	 */
	private static int cameraFailures = 0;

	/**
	 * Ends the app once the trial of PDFApplication.validityDays days from the first start is
	 * over; else registers the activity to be finished with the others.
	 */
	public static void setupActivity(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("key_expiration", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		long firstStart = prefs.getLong("first_start", 0);
		// A stored 0 means no first start yet, so the first call stores now and the trial counts
		// from that moment.
		if (firstStart == 0) {
			prefs.edit().putLong("first_start", firstStart = now).commit();
		}
		// 86400000L is a day in milliseconds and keeps the product long: 60 days is 5,184,000,000
		// ms, past the int range. The test is strict, so at exactly 60 days the app still runs.
		if (now - firstStart > PDFApplication.validityDays * 86400000L) {
			// The finish goes out before TakeoffActivity starts, so screens registered earlier end
			// too, as the trial test shows.
			FinishReceiver.sendFinish(activity);
			activity.startActivity(new Intent(activity, TakeoffActivity.class));
			activity.finish();
		} else {
			FinishReceiver.register(activity);
		}
	}

	public static void reportError(Context context, Throwable error, boolean show) {
		reportCrash(context, error, show, false);
	}

	/** Logs the error, keeps it for CrashActivity when keep is set and tells the user when show is. */
	public static void reportCrash(Context context, Throwable error, boolean show, boolean keep) {
		Log.e(TAG, "Error", error);
		if (keep) {
			StringWriter report = new StringWriter();
			error.printStackTrace(new PrintWriter(report));
			try {
				// FileOutputStream truncates, so crash.txt holds only the last report; a write
				// failure is swallowed and the log entry is all that remains.
				OutputStream out = new FileOutputStream(getCrashReport(context));
				out.write(report.toString().getBytes("UTF-8"));
				out.close();
			} catch (IOException ignored) {
			}
		}
		if (show) {
			// String.valueOf turns a null message into the text null instead of passing null to
			// the toast.
			showMessage(context, String.valueOf(error.getMessage()));
		}
	}

	/** The file where reportCrash keeps the last report. */
	public static File getCrashReport(Context context) {
		return new File(context.getFilesDir(), "crash.txt");
	}

	public static String formatTitle(Context context, String documentName) {
		String app = context.getString(R.app_name);
		// With a name: app name, colon, name; with null the app name alone.
		return documentName == null ? app : app + ": " + documentName;
	}

	public static void showMessage(Context context, int resId) {
		showMessage(context, context.getText(resId));
	}

	public static void showMessage(Context context, CharSequence text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static CharSequence getStyledText(Resources resources, int resId) {
		return resources.getText(resId);
	}

	public static boolean isStorageReady() {
		// Only a mounted state counts; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The OCR upload is a cloud service, offered where the cloud apps are. */
	public static boolean supportsOcr() {
		return Platform.cloudAppsSupported;
	}

	/** Points the intent at the package when one of its activities takes the intent. */
	public static boolean setTargetPackage(Intent intent, String packageName, PackageManager pm) {
		// The first matching activity decides; with no match the intent is left unchanged and
		// false is returned.
		for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
			if (packageName.equals(info.activityInfo.packageName)) {
				intent.setPackage(packageName);
				return true;
			}
		}
		return false;
	}

	/** @return 0 a JPEG, 1 not a JPEG, 2 unreadable or empty, 3 missing */
	public static int checkImageFile(String path) {
		if (path == null || !new File(path).exists()) {
			return 3;
		}
		try {
			InputStream in = new FileInputStream(path);
			try {
				// Only two bytes are read: FF then D8 gives 0; an empty file gives 2; a file
				// starting with t, or FF then end of file, gives 1. Failing to open or read also
				// gives 2.
				int first = in.read();
				if (first < 0) {
					return 2;
				}
				return first == 0xFF && in.read() == 0xD8 ? 0 : 1;
			} finally {
				in.close();
			}
		} catch (IOException error) {
			return 2;
		}
	}

	/** Whether the picture's EXIF says that it is to be turned a quarter clockwise. */
	public static boolean needsRotation(String path) throws IOException {
		// Only ORIENTATION_ROTATE_90 returns true; 180, 270 and a missing tag (read as normal)
		// return false.
		return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL) == ExifInterface.ORIENTATION_ROTATE_90;
	}

	/** The newest file in dir that the filter accepts, modified at or after since, or null. */
	public static File findNewestFile(File dir, FileFilter filter, long since) {
		File newest = null;
		File[] files = dir.listFiles(filter);
		// A missing dir makes listFiles return null, so the result is null; since is inclusive,
		// and a tie in time keeps the file listed first.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].lastModified() >= since
					&& (newest == null || files[i].lastModified() > newest.lastModified())) {
				newest = files[i];
			}
		}
		return newest;
	}

	public static String getPathFromUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// Other schemes are resolved through the content resolver's DATA column; null when the
		// query yields no cursor or no row.
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public static void copyFile(File source, File target) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			// copy closes the output stream; the input is closed here even when the copy throws.
			copy(in, new FileOutputStream(target));
		} finally {
			in.close();
		}
	}

	/** Copies the stream into out, then closes out. */
	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	public static void recordCameraFailure(Context context) {
		cameraFailures++;
	}

	public static void resetCameraFailures(Context context) {
		cameraFailures = 0;
	}

	/** The next capture opens by itself only while the camera has not been failing. */
	public static boolean canAutoAdvance() {
		// A single recorded failure stops auto advance until resetCameraFailures runs.
		return cameraFailures == 0;
	}

	public static void onButtonClicked(Activity activity) {
		activity.getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	}
}
