/*
 * Prepares an upload of one PDF: it reads the file path and title from the launching intent and
 * ends at once with result 2 when no network is connected. Otherwise it sets up the authentication
 * preferences, cookie syncing and the web view before starting an AuthenticateTask. Helper classes
 * reach its private state and actions through the static methods. Both queueUpload and startVerify
 * pass the launching intent's extras on to UploadService with their own action, set result 15 and
 * finish, which PDFManageActivity reports as a queued upload.
 */
package com.melvitor.documentscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import unnamed.AuthClient;
import unnamed.AuthProvider;
import unnamed.AuthenticateTask;
import unnamed.ViewIds;
import unnamed.Layouts;
import unnamed.R;
import unnamed.ScannerUtils;

public class UploadActivity extends Activity {
    /**
     * PDFManageActivity answers result 2 with its no-connection alert.
     */
    private static final int MISSING_CONNECTION = 2;

    /**
     * Private preferences file read through prefs; clearGoogleCredentials writes the token and
     * secret entries of this same file.
     */
    private static final String AUTHENTICATION_PREF = "authentication_google";

    private SharedPreferences prefs;

    private WebView webView;

    private String fileName, documentTitle;

    public String accountName;

    public AuthClient authClient;

    public AuthProvider authProvider;

    /**
     * The accessors expose private fields to helper classes; prefs and webView stay null when
     * onCreate ended early for lack of a network.
     */
    public static SharedPreferences getPrefs(UploadActivity ua) {
        return ua.prefs;
    }

    public static WebView getWebView(UploadActivity ua) {
        return ua.webView;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        fileName = this.getIntent().getStringExtra("com.melvitor.documentscanner.EXTRA_FILENAME");
        documentTitle = this.getIntent().getStringExtra("com.melvitor.documentscanner.EXTRA_DOCUMENT_NAME");
        this.getIntent().getBooleanExtra("com.melvitor.documentscanner.EXTRA_OCR", false);
        // Without a document name the file path serves as the title.
        if (documentTitle == null) {
            documentTitle = fileName;
        }

        setTitle(ScannerUtils.formatTitle(this, documentTitle));
        setContentView(Layouts.upload);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so both null and a
        // not-connected network lead to result 2.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            setResult(MISSING_CONNECTION);
            finish();
            return;
        }

        prefs = getSharedPreferences(AUTHENTICATION_PREF, 0);

        // The cookie sync manager has to exist before onResume and onPause call getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(ViewIds.web_view);

        // The reauthenticate extra, false by default, is the task's single argument; a failure to
        // start the task is swallowed and leaves the activity open.
        try {
            new AuthenticateTask(this).execute(
                    this.getIntent().getBooleanExtra("com.melvitor.documentscanner.EXTRA_REAUTHENTICATE", false));
        } catch (Exception e) {
            // Ignore failures to start the task
        }
    }

    /**
     * Helpers show dialogs by id as built in onCreateDialog: 0 connecting, 1 queued, 2
     * authentication error, 3 cookie error.
     */
    public static void showDialogFor(UploadActivity a, int dialogId) {
        a.showDialogQuietly(dialogId);
    }

    private void showDialogQuietly(int dialogId) {
        try {
            showDialog(dialogId);
        } catch (Throwable ex) {
            // Ignore if the activity is finishing
        }
    }

    public static void verifyWith(UploadActivity a, String verification) {
        a.startVerify(verification);
    }

    /**
     * putExtras copies the launching intent's extras, so the service gets the file name, title and
     * OCR flag along with the verification string; setResult comes before finish so the caller
     * receives 15.
     */
    private void startVerify(String verification) {
        // Verify the credentials and re-upload
        Intent verify = new Intent(this, UploadService.class);
        verify.setAction("com.melvitor.documentscanner.ACTION_VERIFY");
        verify.putExtras(getIntent());
        verify.putExtra("com.melvitor.documentscanner.EXTRA_VERIFY", verification);
        startService(verify);
        setResult(15);
        finish();
    }

    public static void uploadFor(UploadActivity a) {
        a.queueUpload();
    }

    /**
     * Same hand-off as startVerify but with the upload action and no verification value.
     */
    private void queueUpload() {
        // Queue the upload in the service
        Intent retry = new Intent(this, UploadService.class);
        retry.setAction("com.melvitor.documentscanner.ACTION_UPLOAD");
        retry.putExtras(getIntent());
        startService(retry);
        setResult(15);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Forces syncing for older versions.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        // Stops the syncing started in onResume before the activity leaves the foreground.
        CookieSyncManager.getInstance().stopSync();
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                // The progress dialogs are non-cancelable, so they stay until code dismisses them
                // or the activity finishes.
                final ProgressDialog queuedDialog = new ProgressDialog(this);
                queuedDialog.setTitle(R.please_wait);
                queuedDialog.setMessage(getText(R.upload_queued));
                queuedDialog
                        .setIndeterminate(true);
                queuedDialog.setCancelable(false);
                queuedDialog.setOnCancelListener(null);
                return queuedDialog;

            case 2:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(
                        android.R.string.ok,
                        null);
                builder.setTitle(R.auth_error_title);
                builder.setMessage(ScannerUtils.getStyledText(
                        this.getResources(),
                        R.auth_error_message));
                return builder.create();

            case 0:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setTitle(R.please_wait);
                progressDialog.setMessage(getText(R.connecting));
                progressDialog
                        .setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setOnCancelListener(null);
                return progressDialog;

            case 3:
                AlertDialog.Builder cookieNull = new AlertDialog.Builder(this);
                cookieNull.setPositiveButton(
                        android.R.string.ok,
                        null);
                cookieNull.setTitle(R.auth_error_title);
                cookieNull.setMessage(R.cookie_error_message);
                return cookieNull.create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back first steps through the web view's history; only when there is nothing to go back
        // to does the key get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null)
                && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public static void clearGoogleCredentials(Context ctx) {

        // Blanks the token and secret with empty strings rather than removing them; commit writes
        // synchronously.
        ctx.getSharedPreferences(AUTHENTICATION_PREF, 0)
                .edit().putString("token", "").putString("secret", "").commit();
    }
}
