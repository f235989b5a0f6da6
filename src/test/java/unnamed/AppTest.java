/*
 * Tests run against the real PDFApplication, with the unnamed package instrumented by Robolectric.
 * click presses a button on the latest alert dialog and idles the main looper so posted work
 * finishes before the asserts.
 */
package unnamed;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceScreen;

import com.melvitor.documentscanner.*;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** Trial, crash report, settings and the unlicensed dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "unnamed")
public class AppTest {
	/**
	 * The cast requires the manifest's application class to be PDFApplication.
	 */
	private final PDFApplication app = (PDFApplication) RuntimeEnvironment.getApplication();

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void crashIsReportedAndSent() throws Exception {
		// The handler must kill the process and write crash.txt; the next started activity is
		// CrashActivity, whose dialog ends with the report and whose positive button sends it as
		// mail text.
		app.uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		String report = new String(Files.readAllBytes(ScannerUtils.getCrashReport(app).toPath()));
		assertTrue(report.contains("boom"));
		Activity crash = open(CrashActivity.class, shadowOf(app).getNextStartedActivity());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(report));
		click(BUTTON_POSITIVE);
		Intent mail = shadowOf(crash).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(report, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void settingsShowAndClear() {
		SharedPreferences auth = app.getSharedPreferences("authentication_google", 0);
		auth.edit().putString("token", "t").putString("secret", "s").commit();
		SettingsActivity settings = open(SettingsActivity.class, null);
		PreferenceScreen screen = settings.getPreferenceScreen();
		// Eight preferences show with Platform's default flags; the document dir defaults to
		// external storage.
		assertEquals(8, screen.getPreferenceCount());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
				screen.getSharedPreferences().getString(app.getString(R.document_dir_key), ""));
		settings.onPreferenceTreeClick(screen, settings.findPreference(app.getString(R.clear_credentials_key)));
		// Removed keys would read null and give nullnull, so the empty result means both were set
		// to empty strings.
		assertEquals("", auth.getString("token", null) + auth.getString("secret", null));
		assertEquals(app.getString(R.credentials_cleared), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsHideWhatDeviceLacks() {
		// Platform flags are static and shared with other tests, so they are saved and restored in
		// finally.
		boolean flash = Platform.noFlash, cloud = Platform.cloudAppsSupported;
		Platform.noFlash = true;
		Platform.cloudAppsSupported = false;
		try {
			SettingsActivity settings = open(SettingsActivity.class, null);
			assertNull(settings.findPreference(app.getString(R.flash_key)));
			assertNull(settings.findPreference(app.getString(R.ocr_key)));
		} finally {
			Platform.noFlash = flash;
			Platform.cloudAppsSupported = cloud;
		}
	}

	@Test
	public void trialEndsAfterValidityDays() {
		assertEquals(60, PDFApplication.validityDays);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity first = open(PDFCreationActivity.class, null);
		// 59 days is under the 60-day limit counted from the start stored by the first open, so
		// both screens keep running.
		ShadowSystemClock.advanceBy(Duration.ofDays(59));
		Activity running = open(PDFCreationActivity.class, null);
		assertFalse(first.isFinishing() || running.isFinishing());
		// Two more days makes 61, past the limit: the third open finishes, and idling lets the
		// finish reach the earlier two.
		ShadowSystemClock.advanceBy(Duration.ofDays(2));
		Activity last = open(PDFCreationActivity.class, null);
		ShadowLooper.idleMainLooper();
		assertTrue(first.isFinishing() && running.isFinishing() && last.isFinishing());
		assertEquals(TakeoffActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unlicensedDialogButtons() {
		// Expected text is action plus data: view with the market URI, send with null data, and
		// null for the negative button, which starts nothing.
		String[] actions = { Intent.ACTION_VIEW + "market://details?id=" + app.getPackageName(),
				Intent.ACTION_SEND + null, null };
		int[] buttons = { BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE };
		for (int i = 0; i < 3; i++) {
			Activity activity = open(TakeoffActivity.class, null);
			click(buttons[i]);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(actions[i], started == null ? null : started.getAction() + started.getData());
			assertTrue(activity.isFinishing());
		}
		// With activity checking on, no handler resolves the market intent, so the positive button
		// falls back to the no_market toast.
		shadowOf(app).checkActivities(true);
		open(TakeoffActivity.class, null);
		click(BUTTON_POSITIVE);
		assertEquals(app.getString(com.melvitor.documentscanner.R.string.no_market),
				ShadowToast.getTextOfLatestToast());
	}
}
