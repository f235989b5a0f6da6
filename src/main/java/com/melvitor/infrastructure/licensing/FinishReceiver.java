/*
 * Lets any component close a registered activity by broadcast. register attaches a new receiver to
 * an activity for an action built from the package name, and sendFinish broadcasts that action.
 * onReceive finishes the activity, unregisters itself and drops the reference, so one broadcast
 * ends one registration.
 */
package com.melvitor.infrastructure.licensing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class FinishReceiver extends BroadcastReceiver {

    /**
     * Cleared after the first delivery so the receiver keeps no activity alive.
     */
    private Activity activity;

    private FinishReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (activity != null) {
                activity.finish();
            }
            unregister(context, this);
        } catch (Throwable ignored) {
        }
        // Runs even if finish or unregister threw, so the reference is always dropped.
        activity = null;
    }

    private static final String finishAction(Context context) {
        // Package "com.example.app" yields the action "com.example.app.ACTION_FINISH".
        return new StringBuilder(String.valueOf(context.getPackageName())).append(".ACTION_FINISH").toString();
    }

    public static final FinishReceiver register(Activity activity) {
        IntentFilter filter = new IntentFilter(finishAction(activity));
        FinishReceiver receiver = new FinishReceiver(activity);
        activity.registerReceiver(receiver, filter);
        return receiver;
    }

    public static final void sendFinish(Context context) {
        context.sendBroadcast(new Intent(finishAction(context)));
    }

    public static final void unregister(Context context, FinishReceiver receiver) {
        try {
            // Errors, such as unregistering a receiver that is not registered, are swallowed, so
            // repeated calls are harmless.
            context.unregisterReceiver(receiver);
        } catch (Throwable ignored) {
        }
    }

}
