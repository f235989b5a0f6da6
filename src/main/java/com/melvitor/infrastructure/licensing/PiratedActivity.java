/*
 * Shows an unlicensed-application dialog over a hidden window and ends the activity whatever the
 * user does. onCreate builds a three-button dialog with this class as its click, cancel and
 * dismiss listener. Each button starts its action in onClick, and clicks, cancel and dismiss all
 * call finish. onDestroy dismisses a dialog still on screen.
 */
package com.melvitor.infrastructure.licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.melvitor.documentscanner.R;

import unnamed.EmailIntents;

public class PiratedActivity extends Activity implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the activity's own window so only the dialog appears.
        setVisible(false);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.udt).setMessage(R.string.udm)
                .setPositiveButton(R.string.udgtm, this).setNeutralButton(R.string.udse, this)
                .setNegativeButton(R.string.udq, this).setOnCancelListener(this).create();
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    // Market details page URI for the given package
    private static Uri marketUri(String packageName) {
        return Uri.parse("market://details?id=" + packageName);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, marketUri(getPackageName())));
                } catch (Exception e) {
                    Toast.makeText(this, R.string.no_market, Toast.LENGTH_LONG).show();
                }
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                Intent emailIntent = EmailIntents.compose("contact@mailbox.example", "Document Scanner: Unlicensed Application",
                        "\n\nGoogle Checkout Order Number: ");
                startActivity(emailIntent);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                onCancel(dialogInterface);
                break;
        }
        // Runs after every button, so the activity closes once any action has been started.
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        finish();
    }

    @Override
    protected void onDestroy() {
        try {
            // Dismissing here keeps the dialog from outliving its activity; any error is ignored
            // so super.onDestroy still runs.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        finish();
    }

}
