/*
 * Runs UploadActivity and UploadService against a local HTTP server, which is started once per
 * class from stubs/UploadServer.java and which AuthProvider.server points at. Each test also gets
 * a small fake PDF in a temp file. Activity tests check the sign-in page, the service intent and
 * the result code. upload runs the service directly and waits for its toast, since the HTTP work
 * happens off the main thread. The token the tests seed and read lives in the preferences returned
 * by prefs().
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.melvitor.documentscanner.UploadActivity;
import com.melvitor.documentscanner.UploadService;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Sign-in and upload through UploadActivity, UploadService and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private static final String P = "com.melvitor.documentscanner.";
	private static Process server;
	private static File dir;
	private static String url;
	private Context app;
	private File pdf;

	@BeforeClass
	public static void startServer() throws Exception {
		// The socket only finds a free port; it is closed once the child is launched so that the
		// child can bind that port itself.
		ServerSocket socket = new ServerSocket(0);
		url = "http://localhost:" + socket.getLocalPort();
		dir = Files.createTempDirectory("uploads").toFile();
		// The single-file source launcher runs the server with the port and upload folder as
		// arguments. The relative path means the tests must run from the project root.
		server = new ProcessBuilder("java", "stubs/UploadServer.java", "" + socket.getLocalPort(),
				dir.getPath()).start();
		socket.close();
		// The stub says when it listens
		server.getInputStream().read();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AuthProvider.server = url;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		pdf = File.createTempFile("scan", ".pdf");
		Files.write(pdf.toPath(), "%PDF-1.4 test".getBytes());
	}

	private UploadActivity open() {
		return Robolectric.buildActivity(UploadActivity.class, new Intent()
				.putExtra(P + "EXTRA_FILENAME", pdf.getPath())).setup().get();
	}

	private String upload(String action, String verification) throws Exception {
		Robolectric.buildService(UploadService.class, new Intent(P + action)
				.putExtra(P + "EXTRA_FILENAME", pdf.getPath()).putExtra(P + "EXTRA_OCR", true)
				.putExtra(P + "EXTRA_VERIFY", verification)).create().startCommand(0, 1);
		// Up to 500 rounds of 20 ms, about 10 seconds, each idling the main looper so that a toast
		// posted by the service's worker becomes visible.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("authentication_google", 0);
	}

	@Test
	public void signsInWithoutToken() {
		UploadActivity activity = open();
		WebView webView = UploadActivity.getWebView(activity);
		assertEquals(url + "/signin", shadowOf(webView).getLastLoadedUrl());
		// Simulates the page's link leading to /verified?code=abc. The activity must turn that
		// into an ACTION_VERIFY service start carrying abc, set result code 15 and finish.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url + "/verified?code=abc");
		Intent verify = shadowOf(activity).getNextStartedService();
		assertEquals(P + "ACTION_VERIFY", verify.getAction());
		assertEquals("abc", verify.getStringExtra(P + "EXTRA_VERIFY"));
		assertEquals(15, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noConnectionIsTold() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(2, shadowOf(open()).getResultCode());
	}

	@Test
	public void uploadsWithStoredToken() {
		// A stored token skips the sign-in page and goes straight to ACTION_UPLOAD.
		prefs().edit().putString("token", "t").commit();
		UploadActivity activity = open();
		assertEquals(P + "ACTION_UPLOAD", shadowOf(activity).getNextStartedService().getAction());
		assertEquals(15, shadowOf(activity).getResultCode());
	}

	@Test
	public void verificationStoresTokenAndUploads() throws Exception {
		String page = new String(new URL(url + "/signin").openStream().readAllBytes());
		// The server issues a new code with each sign-in page, and the regex keeps the text after
		// code= up to the closing quote of the link.
		String code = page.replaceAll("(?s).*code=([^\"]*).*", "$1");
		assertEquals(app.getString(R.upload_success), upload("ACTION_VERIFY", code));
		assertTrue(prefs().getString("token", "").length() > 0);
		// The upload must reach the server folder byte for byte under the same name, and index.txt
		// must record the OCR flag.
		assertArrayEquals(Files.readAllBytes(pdf.toPath()),
				Files.readAllBytes(new File(dir, pdf.getName()).toPath()));
		assertTrue(new String(Files.readAllBytes(new File(dir, "index.txt").toPath()))
				.contains(pdf.getName() + " ocr=true"));
	}

	@Test
	public void refusedTokenIsCleared() throws Exception {
		prefs().edit().putString("token", "forged").putString("secret", "s").commit();
		assertEquals(app.getString(R.upload_refused), upload("ACTION_UPLOAD", null));
		// The server refuses a token it does not know. The stored token then ends as an empty
		// string rather than being removed, since the default null is not what comes back.
		assertEquals("", prefs().getString("token", null));
	}
}
